/*
 * Checks BillShowParameterUtil and UpdateBillParamterUtil together. A show parameter built for a
 * source bill carries its form id, its pk and a main new-tab page style.
 * updateBillParamterByBillStatus then sets edit or view from the stored bill's status. The same
 * parameter object is used for both bills, so the second call must overwrite the EDIT left by the
 * first.
 */
package kd.fi.dhc.util;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * J17: the show parameter of a source bill, and its status by the bill's status.
 */
class BillParameterUtilTest {

    @Test
    void opensASavedBillForEditingAndAnyOtherForViewing() {
        long saved = bill("P-1", "A", "2024-05-01", 0L, 0L, "");
        // A bill in status C, which must open for viewing, next to the status-A bill above, which
        // must open for editing.
        long audited = bill("P-2", "C", "2024-05-01", 0L, 0L, "");
        BillShowParameter parameter = BillShowParameterUtil.getBusBillShowParamter(BILL, saved);
        assertEquals(BILL, parameter.getFormId());
        assertEquals(saved, parameter.getPkId());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());

        UpdateBillParamterUtil.updateBillParamterByBillStatus(BILL, saved, parameter);
        assertEquals(OperationStatus.EDIT, parameter.getStatus());
        UpdateBillParamterUtil.updateBillParamterByBillStatus(BILL, audited, parameter);
        assertEquals(OperationStatus.VIEW, parameter.getStatus());
    }

    @Test
    void hasNoShowParameterWithoutFormIdOrPk() {
        // A blank form id (a single space) and a null pk each give no parameter.
        assertNull(BillShowParameterUtil.getBusBillShowParamter(" ", 1L));
        assertNull(BillShowParameterUtil.getBusBillShowParamter(BILL, null));
    }
}

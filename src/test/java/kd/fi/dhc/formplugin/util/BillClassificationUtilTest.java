/*
 * Saves one classification whose entry row lists the sample bill. It checks that the lookup
 * returns that classification's id for the sample bill number, and 0L both for a number no
 * classification lists and for an empty string.
 */
package kd.fi.dhc.formplugin.util;

import static kd.fi.dhc.BillFixture.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.BillFixture;

/**
 * J17: the classification a bill number belongs to.
 */
class BillClassificationUtilTest {

    @Test
    void findsTheClassificationOfABillNumberAndZeroOtherwise() {
        BillFixture.clear();
        DynamicObject kind = BusinessDataServiceHelper.newDynamicObject("dhc_billclassification");
        BillFixture.set(kind.getDynamicObjectCollection("entryentity").addNew(), "bill", BILL, "billnew", BILL);
        SaveServiceHelper.save(new DynamicObject[]{kind});

        assertEquals(kind.getPkValue(), BillClassificationUtil.getBillClassificationFromBillNumber(BILL));
        // assertEquals compares boxed values here, so the lookup must return a Long zero, not null
        // or an Integer.
        assertEquals(0L, BillClassificationUtil.getBillClassificationFromBillNumber("dhc_billaccessed"));
        assertEquals(0L, BillClassificationUtil.getBillClassificationFromBillNumber(""));
    }
}

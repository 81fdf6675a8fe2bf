/*
 * Covers the operation config form, which binds operations of an accessed bill to the data sync
 * rule. Setup maps the columns, a subject template and the sample bill. The test picks operations
 * in the picker child form and saves, then checks the registered rule operations and the init row.
 * It then saves source bills to see which ones reach my bills, and finally deletes the config from
 * its list. clear runs before and after each test and removes menus, accessed bills and
 * BillFixture data.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.OpBizRules;
import kd.fi.dhc.BillFixture;

class BillOperationEditPluginTest {
    /**
     * The business rule key under which saved operations are registered on BILL; OpBizRules.opKeys
     * reads them back.
     */
    private static final String RULE = "dhc_datasynchronization";

    @BeforeEach
    @AfterEach
    void clear() {
        MenuFixture.clear();
        BillFixture.clear();
    }

    @Test
    void chosenOperationsAreRegisteredWithAnInitRowAndBothGoWithTheDeletedConfig() {
        Object accessed = MenuFixture.accessed();
        BillFixture.mapColumns();
        DynamicObject subject = BusinessDataServiceHelper.newDynamicObject("dhc_billsubject");
        // The template has one entry: the text 报销: followed by the bill's description field. That
        // produces 报销:差旅 for the bills saved below.
        BillFixture.set(subject.getDynamicObjectCollection("entryentity").addNew(), "pretext", "报销:", "mark", "description");
        SaveServiceHelper.save(new DynamicObject[]{subject});
        // billsubject is mapped with type C to the template's id rather than to a field number.
        BillFixture.map("billsubject", "C", subject.getPkValue().toString(), "D");
        // This bill is saved before any operation is bound, so it serves as the bill that must
        // stay out of my bills.
        Object before = saveBill("O-1");
        Host op = Host.open("dhc_operation", new HashMap<>());
        // Without a bindbill the picker does not open; only the message is shown.
        op.click("operationname");
        assertEquals(List.of("请先选择接入单据。"), op.shown());
        assertTrue(op.opened().isEmpty());

        // picking the bill fills the default operations; the picker shows them selected, the user keeps two
        op.setValue("bindbill", accessed);
        assertEquals("save, submit, unsubmit, delete", op.value("operationnumber"));
        op.click("operationname");
        Host picker = op.child("dhc_operationlist");
        // The picker opens with all four default operations preselected; selecting rows 0 and 1
        // keeps only save and submit.
        assertEquals(4, picker.<EntryGrid>control("entitylist").getEntryState().getSelectedRows().length);
        picker.selectRows("entitylist", 0, 1).click("btn_ok");
        assertEquals("保存, 提交", op.value("operationname"));

        assertTrue(op.operate("save").isSuccess());
        // Saving registers exactly the chosen keys, in order, and creates a dhc_billdatainit row
        // for BILL.
        assertEquals(List.of("save", "submit"), OpBizRules.opKeys(BillFixture.BILL, RULE));
        assertTrue(initRowExists());

        // issue 12: a bound operation brings its bill into my bills; a bill saved before, or an unbound operation, does not
        DynamicObject synced = myBill(saveBill("O-2"));
        // O-2 is saved after binding, so it is synced with billstatus A and its name 暂存. It also
        // gets reimbursestatus 0 and the subject built from the template.
        assertEquals(List.of("O-2", "报销:差旅", "A", "暂存", "0"), List.of(synced.get("billno"), synced.get("billsubject"),
                synced.get("billstatus"), synced.get("billstatusext"), synced.get("reimbursestatus")));
        // Only save and submit are bound, so running unsubmit on the earlier bill still leaves it
        // out of my bills.
        assertTrue(Host.open(BillFixture.BILL, new HashMap<>(), before).operate("unsubmit").isSuccess());
        assertNull(myBill(before));

        // issue 8: deleting the config from the list removes its rules and its init row
        Host list = Host.open("dhc_operation_list", new HashMap<>());
        // The config to delete is selected by the pk its form model received when it was saved.
        list.selectRows("billlistap", op.view().getModel().getDataEntity().getPkValue());
        assertTrue(list.operate("delete").isSuccess());
        assertEquals(List.of(), OpBizRules.opKeys(BillFixture.BILL, RULE));
        assertFalse(initRowExists());
    }

    /** A new source bill saved from its form (its own save operation); its id. */
    private static Object saveBill(String billNo) {
        // Goes through the bill form's own save operation, so that an operation rule bound to save
        // can take effect.
        Host bill = Host.open(BillFixture.BILL, new HashMap<>());
        bill.setValue("billno", billNo).setValue("billstatus", "A").setValue("description", "差旅");
        assertTrue(bill.operate("save").isSuccess());
        return bill.view().getModel().getDataEntity().getPkValue();
    }

    private static DynamicObject myBill(Object billId) {
        return QueryServiceHelper.queryOne("dhc_mybilllist", "billno,billsubject,billstatus,billstatusext,reimbursestatus",
                new QFilter[]{new QFilter("billid", "=", billId)});
    }

    private static boolean initRowExists() {
        // Filters bill.id by the bill number, so the init row's bill reference is expected to use
        // the number as its id.
        return QueryServiceHelper.exists("dhc_billdatainit", new QFilter[]{new QFilter("bill.id", "=", BillFixture.BILL)});
    }
}

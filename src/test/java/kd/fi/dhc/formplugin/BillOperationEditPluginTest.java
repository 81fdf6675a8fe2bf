package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.OpBizRules;
import kd.fi.dhc.BillFixture;

class BillOperationEditPluginTest {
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
        Host op = Host.open("dhc_operation", new HashMap<>());
        op.click("operationname");
        assertEquals(List.of("请先选择接入单据。"), op.shown());
        assertTrue(op.opened().isEmpty());

        // picking the bill fills the default operations; the picker shows them selected, the user keeps two
        op.setValue("bindbill", accessed);
        assertEquals("save, submit, unsubmit, delete", op.value("operationnumber"));
        op.click("operationname");
        Host picker = op.child("dhc_operationlist");
        assertEquals(4, picker.<EntryGrid>control("entitylist").getEntryState().getSelectedRows().length);
        picker.selectRows("entitylist", 0, 1).click("btn_ok");
        assertEquals("保存, 提交", op.value("operationname"));

        assertTrue(op.operate("save").isSuccess());
        assertEquals(List.of("save", "submit"), OpBizRules.opKeys(BillFixture.BILL, RULE));
        assertTrue(initRowExists());

        // issue 8: deleting the config from the list removes its rules and its init row
        Host list = Host.open("dhc_operation_list", new HashMap<>());
        list.selectRows("billlistap", op.view().getModel().getDataEntity().getPkValue());
        assertTrue(list.operate("delete").isSuccess());
        assertEquals(List.of(), OpBizRules.opKeys(BillFixture.BILL, RULE));
        assertFalse(initRowExists());
    }

    private static boolean initRowExists() {
        return QueryServiceHelper.exists("dhc_billdatainit", new QFilter[]{new QFilter("bill.id", "=", BillFixture.BILL)});
    }
}

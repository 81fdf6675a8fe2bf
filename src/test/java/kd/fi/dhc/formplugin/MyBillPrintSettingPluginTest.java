/*
 * Tests the my print settings form, which edits one setting per user and bill, chosen from a menu
 * tree built from app category menus. The first test registers templates for two bills and edits a
 * default template, language and a conditional row. It checks that a conditional row without a
 * template blocks the save and that switching tree nodes asks to save or drop changes. It also
 * checks that sync reads the platform user setting and that another user sees nothing. The second
 * test covers sync with no focused bill and a save the database rejects. clear removes the menus
 * and this user's settings, then logs back in as user 0.
 */
package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Db;
import kd.bos.standin.Host;
import kd.bos.standin.Print;
import kd.bos.standin.UserSettings;

/**
 * J4: my print settings per bill type: saved per user and bill, the tree switch asks to save, conditional rows need a
 * template, sync from the platform print setting.
 */
class MyBillPrintSettingPluginTest {
    private static final long USER = 7001L;
    private static final String OTHER = "er_tripreimbursebill";
    /**
     * The filter condition JSON, stored as it is in filtercondition and compared verbatim in
     * saved().
     */
    private static final String COND = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}";
    /**
     * Settings are selected by creator, so this filter finds only the rows saved while logged in
     * as USER.
     */
    private static final QFilter[] MINE = {new QFilter("creator", "=", USER)};

    @AfterEach
    void clear() {
        MenuFixture.clear();
        DeleteServiceHelper.delete("dhc_mybillpsmapping", MINE);
        Host.login(0L);
    }

    @Test
    void settingsAreSavedPerUserAndBillAndTheTreeSwitchAsksToSaveChanges() {
        Print.register(new Print.Template("tpl-std", "er_print_std", "标准模板", BILL, false));
        Print.register(new Print.Template("tpl-audit", "er_print_audit", "已审核模板", BILL, true));
        Print.register(new Print.Template("tpl-trip", "er_print_trip", "差旅模板", OTHER, false));
        String category = MenuFixture.category("测试打印类", BILL, OTHER);
        Host.login(USER);
        Host form = Host.open("dhc_printsetting", new HashMap<>());
        // The default template combo lists only the focused bill's templates: BILL's two here, and
        // later only tpl-trip for OTHER.
        assertEquals(List.of("tpl-std", "tpl-audit"), items(form, "defaulttemplate"));

        // newentry adds conditional row 0, which is then enabled and given a name and condition
        // but no template.
        form.setValue("defaulttemplate", "tpl-std").setValue("printlang", "en_US").operate("newentry");
        form.setValue("enable", true, 0).setValue("filtername", "已审核", 0).setValue("filtercondition", COND, 0);
        form.itemClick("toolbarap", "btnsave");
        assertEquals(List.of("按条件设置第1行打印模板不能为空。"), form.shown());
        form.setValue("filtertemplateid", "tpl-audit", 0);
        // Switching to OTHER with unsaved edits asks first; OK saves BILL's setting before OTHER
        // is shown.
        form.treeNodeClick("menutreeview", category, category + "_" + OTHER);
        assertEquals(BILL + "打印设置已改变，是否保存？", form.confirm());
        form.answerConfirm(MessageBoxResult.OK);
        assertEquals("打印设置保存成功。", form.shown().get(1));
        assertEquals(List.of("tpl-trip"), items(form, "defaulttemplate"));

        // OTHER's platform print setting for USER, stored under the bill number plus
        // _printsetting. Sync copies its template, language and hSavePage into the form.
        UserSettings.put(USER, OTHER + "_printsetting", "{\"templateid\":\"tpl-trip\",\"printlang\":\"zh_TW\",\"hSavePage\":true}");
        form.itemClick("toolbarap", "btnsyn").itemClick("toolbarap", "btnsave");
        assertEquals(List.of("默认打印设置同步成功。", "打印设置保存成功。"), form.shown().subList(2, 4));
        // BILL keeps its conditional row and hsavepage false. OTHER has no rows and hsavepage
        // true, taken from the synced setting.
        assertEquals(Map.of(BILL, "tpl-std/en_US/false [true/tpl-audit/已审核/" + COND + "]", OTHER, "tpl-trip/zh_TW/true []"), saved());

        form.treeNodeClick("menutreeview", category, category + "_" + BILL);
        assertEquals(List.of("tpl-std", "已审核"), List.of(form.value("defaulttemplate"), form.value("filtername", 0)));
        // issue 13: answering No to the switch drops the edits
        form.setValue("defaulttemplate", "tpl-audit").treeNodeClick("menutreeview", category, category + "_" + OTHER);
        form.answerConfirm(MessageBoxResult.No);
        assertEquals("tpl-trip", form.value("defaulttemplate"));
        form.treeNodeClick("menutreeview", category, category + "_" + BILL);
        assertEquals("tpl-std", form.value("defaulttemplate"));
        Host.login(USER + 1);
        // Settings are per user: USER + 1 opens the form with no default template.
        assertNull(Host.open("dhc_printsetting", new HashMap<>()).value("defaulttemplate"));
    }

    @Test
    void syncWithoutAFocusedBillAndAFailedSaveAreToldAndKeepTheChanges() {
        // An empty category is added first, so the tree has no focused node when the form opens.
        MenuFixture.category("测试空类");
        String category = MenuFixture.category("测试打印类", BILL);
        Host.login(USER);
        Host form = Host.open("dhc_printsetting", new HashMap<>());
        // issue 18: the first category is empty, so the tree has no focus node
        form.itemClick("toolbarap", "btnsyn");
        assertEquals(List.of("请先在左树中选中一种业务单据。"), form.shown());
        form.treeNodeClick("menutreeview", category, category + "_" + BILL).setValue("defaultprinter", "BAD");
        // A check constraint makes the database reject the printer value BAD. The finally drops it
        // even if the save throws, so later tests can write that table.
        Db.exec("alter table t_dhc_mybillpsmapping add constraint ck_dhc_bad_printer check (fdefaultprinter <> 'BAD')");
        try {
            form.itemClick("toolbarap", "btnsave");
        } finally {
            Db.exec("alter table t_dhc_mybillpsmapping drop constraint ck_dhc_bad_printer");
        }
        // The failure appears as a message starting with 打印设置保存失败：, and the form keeps its
        // changes.
        assertTrue(form.shown().stream().anyMatch(m -> m.startsWith("打印设置保存失败：")), form.shown().toString());
        assertTrue(form.view().getModel().getDataChanged());
    }

    private static List<Object> items(Host form, String combo) {
        // Reads the combo's items from the control's client state and keeps only their values.
        return ((List<?>) form.state(combo).get("comboItems")).stream().map(i -> ((ComboItem) i).getValue())
                .collect(Collectors.toList());
    }

    /** My saved settings: bill → "template/language/hsavepage [enable/template/name/condition ...]". */
    private static Map<String, String> saved() {
        // Keyed by billno, one setting per bill for this user. Each entry row is joined as
        // enable/template/name/condition into the bracketed list.
        return List.of(BusinessDataServiceHelper.load("dhc_mybillpsmapping", "billno,defaulttemplate,printlang,hsavepage,"
                + "entryentity.enable,entryentity.filtertemplateid,entryentity.filtername,entryentity.filtercondition", MINE))
                .stream().collect(Collectors.toMap(s -> s.getString("billno"), s -> s.get("defaulttemplate") + "/"
                        + s.get("printlang") + "/" + s.get("hsavepage") + " " + s.getDynamicObjectCollection("entryentity")
                        .stream().map(e -> e.get("enable") + "/" + e.get("filtertemplateid") + "/" + e.get("filtername") + "/"
                                + e.get("filtercondition")).collect(Collectors.toList())));
    }
}

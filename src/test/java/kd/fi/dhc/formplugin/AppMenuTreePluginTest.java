package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.AppStore;
import kd.bos.standin.Host;
import kd.fi.dhc.BillFixture;

class AppMenuTreePluginTest {

    @BeforeEach
    @AfterEach
    void clear() {
        MenuFixture.clear();
    }

    @Test
    void addsACategoryAndABillMenuUnderItMirroredInTheClassificationAndDeletesThem() {
        MenuFixture.accessed();
        Host tree = Host.open("dhc_menutree", new HashMap<>());

        // the root (the dhc app) is focused after opening: a new child is a category
        tree.itemClick("toolbarap", "btnnewson");
        tree.child("dhc_appmenumeta").setValue("menuname", "测试差旅类").click("confirm");
        AppMenuElement category = menu("测试差旅类");
        assertEquals("dhcapp", category.getParentId());
        assertEquals(category.getId(), tree.focusNode("menutreeview").get("id"));

        // the new category is focused: a new child is a bill menu, its form picked in dhc_formlistf7
        tree.itemClick("toolbarap", "btnnewson");
        Host bill = tree.child("dhc_appmenumeta");
        bill.click("formname");
        Host forms = bill.child("dhc_formlistf7");
        forms.selectRows("entryentity", forms.rows("entryentity").stream().map(r -> r.getString("formnumber"))
                .collect(Collectors.toList()).indexOf(BillFixture.BILL)).click("btn_confirm");
        bill.click("confirm");
        AppMenuElement billMenu = menu("日常报销单");
        assertEquals(category.getId(), billMenu.getParentId());
        assertEquals(BillFixture.BILL, billMenu.getFormNumber());
        assertEquals(List.of(BillFixture.BILL), classifiedBills("测试差旅类"));

        // issue 8: the dialog returns parentMenuId, so after an edit the tree opens the menu's own category
        tree.treeNodeClick("menutreeview", category.getId(), billMenu.getId()).itemClick("toolbarap", "btnedit");
        tree.child("dhc_appmenumeta").click("confirm");
        assertEquals(category.getId(), tree.state("menutreeview").get("shownNode"));
        assertEquals(List.of(BillFixture.BILL), classifiedBills("测试差旅类"));

        // delete the category (and its bill menu): menus and classification gone
        tree.treeNodeClick("menutreeview", "dhcapp", category.getId()).itemClick("toolbarap", "btndelete");
        assertEquals("删除该菜单以及其子菜单后，将无法恢复，请确认是否删除？", tree.confirm());
        tree.answerConfirm(MessageBoxResult.Yes);
        assertNull(menu("测试差旅类"));
        assertNull(menu("日常报销单"));
        assertNull(classification("测试差旅类"));
        assertTrue(tree.shown().contains("菜单删除成功。"));
    }

    @Test
    void newChildWithoutAFocusedNodeAsksForAMenu() {
        Host tree = Host.open("dhc_menutree", new HashMap<>());
        // the client reports no focused node (Host has no entry for this yet: a focus without id stands for it)
        tree.<TreeView>control("menutreeview").focusNode(new TreeNode());
        tree.itemClick("toolbarap", "btnnewson");
        assertEquals(List.of("请选择一个菜单。"), tree.shown());
        assertTrue(tree.opened().isEmpty());
    }

    private static AppMenuElement menu(String name) {
        return AppStore.load("dhc", false).getAppMenus().stream()
                .filter(m -> name.equals(m.getName().getDefaultItem())).findFirst().orElse(null);
    }

    private static DynamicObject classification(String name) {
        return BusinessDataServiceHelper.loadSingle("dhc_billclassification", "id,name,entryentity.billnew",
                new QFilter[]{new QFilter("name", "=", name)});
    }

    private static List<String> classifiedBills(String name) {
        return classification(name).getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getDynamicObject("billnew").getString("number")).collect(Collectors.toList());
    }
}

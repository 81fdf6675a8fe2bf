package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.AppStore;
import kd.bos.standin.Host;
import kd.fi.dhc.BillFixture;

/**
 * Drives dhc_menutree through Host and checks the stored app menus and dhc_billclassification.
 * Covers creating, editing, searching, moving and deleting menus.
 */
class AppMenuTreePluginTest {
    private static final String UP = "moveentryup";
    private static final String DOWN = "moveentrydown";

    /**
     * Cleared before and after each test. Menus left by a failed run would otherwise change the
     * grid, the locks and the names menu() finds.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        MenuFixture.clear();
    }

    @Test
    void addsACategoryAndABillMenuUnderItMirroredInTheClassificationAndDeletesThem() {
        MenuFixture.accessed();
        Host tree = Host.open("dhc_menutree", new HashMap<>());
        // the grid lists the first-level menus: the first can't move up, the last can't move down
        List<List<String>> locks = locks(tree);
        assertEquals(List.of(UP), locks.get(0));
        assertEquals(List.of(DOWN), locks.get(locks.size() - 1));

        // the root (the dhc app) is focused after opening: a new child is a category
        tree.itemClick("toolbarap", "btnnewson");
        tree.child("dhc_appmenumeta").setValue("menuname", "测试差旅类").click("confirm");
        AppMenuElement category = menu("测试差旅类");
        // "dhcapp" is the root's id, so a category hangs directly under it.
        assertEquals("dhcapp", category.getParentId());
        assertEquals(category.getId(), tree.focusNode("menutreeview").get("id"));

        // the new category is focused: a new child is a bill menu, its form picked in dhc_formlistf7 (none: a tip)
        tree.itemClick("toolbarap", "btnnewson");
        Host bill = tree.child("dhc_appmenumeta");
        // Confirming with no form bound only shows the tip and keeps the dialog open.
        assertEquals(List.of("请先绑定单据。"), bill.click("confirm").shown());
        bill.click("formname");
        Host forms = bill.child("dhc_formlistf7");
        // The picker row is found by form number, so the test does not rely on the picker's row
        // order.
        forms.selectRows("entryentity", forms.rows("entryentity").stream().map(r -> r.getString("formnumber"))
                .collect(Collectors.toList()).indexOf(BillFixture.BILL)).click("btn_confirm");
        bill.click("confirm");
        AppMenuElement billMenu = menu("日常报销单");
        assertEquals(category.getId(), billMenu.getParentId());
        assertEquals(BillFixture.BILL, billMenu.getFormNumber());
        // Saving a bill menu adds its form to the classification named after its category.
        assertEquals(List.of(BillFixture.BILL), classifiedBills("测试差旅类"));
        // issue 18 find 2: the refused first confirm stored no menu
        assertEquals(1, AppStore.load("dhc", false).getAppMenus().stream().filter(m -> category.getId().equals(m.getParentId())).count());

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
    void searchFocusesACategoryWhoseBillMenusMoveUpAndDown() {
        // Returns the category's id. Its bill menus get ids of category + "_" + form, as the
        // grid's menuid column shows.
        String category = MenuFixture.category("测试差旅类", "dhc_home", "dhc_mybillrpt");
        AppMetadata app = AppStore.load(MenuFixture.APP, false);
        // Seq 1 for dhc_home and 2 for dhc_mybillrpt fixes their order before the tree opens.
        app.getAppMenus().stream().filter(m -> category.equals(m.getParentId()))
                .forEach(m -> m.setSeq(m.getName().toString().equals("dhc_home") ? 1 : 2));
        AppStore.save(app);
        Host tree = Host.open("dhc_menutree", new HashMap<>());

        tree.search("searchap", "无此菜单");
        assertEquals(List.of("未找到相关节点。"), tree.shown());
        tree.search("searchap", "测试差旅");
        assertEquals(category, tree.focusNode("menutreeview").get("id"));
        // The grid shows the focused category followed by its bill menus in seq order.
        assertEquals(List.of(category, category + "_dhc_home", category + "_dhc_mybillrpt"), column(tree, "menuid"));
        assertTrue(tree.shown().contains("已完成搜索"));
        // the category row can't move, its first bill menu can't move up, its last can't move down; recursive: none moves
        assertEquals(List.of(List.of(UP, DOWN), List.of(UP), List.of(DOWN)), locks(tree));
        tree.setValue("checkboxfield", true);
        assertEquals(List.of(List.of(UP, DOWN), List.of(UP, DOWN), List.of(UP, DOWN)), locks(tree));
        tree.setValue("checkboxfield", false);
        assertEquals(List.of(List.of(UP, DOWN), List.of(UP), List.of(DOWN)), locks(tree));

        // moving swaps the seq of the two menus in the app; the grid is reloaded
        tree.selectRows("menuentryentity", 1).operate(DOWN);
        assertEquals(List.of(2, 1), List.of(menu("dhc_home").getSeq(), menu("dhc_mybillrpt").getSeq()));
        // The category row reads seq 0, and the two bill menus now show their swapped seqs, 2 and
        // 1.
        assertEquals(List.of(0, 2, 1), column(tree, "menuseq"));
        tree.selectRows("menuentryentity", 2).operate(UP);
        assertEquals(List.of(1, 2), List.of(menu("dhc_home").getSeq(), menu("dhc_mybillrpt").getSeq()));
        // Row 1 is the first bill menu again, so moving it up would leave its level.
        tree.selectRows("menuentryentity", 1).operate(UP);
        assertTrue(tree.shown().contains("仅支持在同级菜单上移。"));
    }

    @Test
    void menuDialogChecksTheSiblingsOfAnEditedMenuAndEditsATopMenuWithoutParent() {
        AppMetadata app = AppStore.load(MenuFixture.APP, false);
        // Sets up a top menu without parent, a category under the app, and two bill menus under
        // that category, each bound to its own form.
        app.getAppMenus().addAll(List.of(MenuFixture.menu("test_top", "top#customized", null, "测试顶级", null),
                MenuFixture.menu("test_cat", "cat#customized", MenuFixture.APP, "测试差旅类", null),
                MenuFixture.menu("test_a", "a#customized", "test_cat", "dhc_home", "dhc_home"),
                MenuFixture.menu("test_b", "b#customized", "test_cat", "dhc_mybillrpt", "dhc_mybillrpt")));
        AppStore.save(app);
        Host tree = Host.open("dhc_menutree", new HashMap<>());
        // issue 18 find 18: an edited bill menu is checked against its siblings: a sibling's form is refused
        Host dialog = edit(tree, "test_cat", "test_b", "dhc_home", "dhc_home");
        // Picking dhc_home for test_b clashes with its sibling test_a, so test_b keeps its stored
        // form dhc_mybillrpt.
        assertEquals(List.of("本级目录中已存在相同名称的菜单。"), dialog.click("confirm").shown());
        assertEquals("dhc_mybillrpt", menu("dhc_mybillrpt").getFormId());
        // find 12: the form cleared again (no form id), confirm doesn't fail
        assertTrue(dialog.setValue("formname", "").click("confirm").closed());
        // find 21: a top menu without parent id opens the form picker and is saved
        edit(tree, "dhcapp", "test_top", "dhc_home", "测试首页").click("confirm");
        assertEquals("dhc_home", menu("测试首页").getFormId());
    }

    @Test
    void aCancelledEditLeavesTheClassificationToItsMenu() {
        Host tree = Host.open("dhc_menutree", new HashMap<>());
        tree.itemClick("toolbarap", "btnnewson").child("dhc_appmenumeta").setValue("menuname", "测试甲").click("confirm");
        // issue 18 find 25: 测试甲's edit is cancelled; a new top menu then gets a classification of its own
        tree.itemClick("toolbarap", "btnedit").child("dhc_appmenumeta").close(null);
        // Clicking dhcapp with an empty parent refocuses the root, so the next new child is a
        // top-level category again.
        tree.treeNodeClick("menutreeview", "", "dhcapp").itemClick("toolbarap", "btnnewson");
        tree.child("dhc_appmenumeta").setValue("menuname", "测试乙").click("confirm");
        // Each menu keeps a classification of its own.
        assertNotNull(classification("测试甲"));
        assertNotNull(classification("测试乙"));
    }

    /** Opens the edit dialog of a menu and picks a form in it. */
    private static Host edit(Host tree, String parentId, String id, String formId, String formName) {
        // Closes the picker with a return map of formId and formName instead of selecting a row.
        Host dialog = tree.treeNodeClick("menutreeview", parentId, id).itemClick("toolbarap", "btnedit").child("dhc_appmenumeta");
        dialog.click("formname").child("dhc_formlistf7").close(Map.of("formId", formId, "formName", formName));
        return dialog;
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

    /** Per grid row, the move items the operation column shows locked. */
    private static List<List<String>> locks(Host tree) {
        // For each grid row, lists the operation keys of its locked items in column order.
        return IntStream.range(0, tree.rows("menuentryentity").size()).mapToObj(r -> tree.operationItems("operationcolumnap", r)
                .stream().filter(OperationColItem::isLocked).map(OperationColItem::getOperationKey).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private static List<Object> column(Host tree, String field) {
        return tree.rows("menuentryentity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static AppMenuElement menu(String name) {
        // Matches menus by default-language name. The first match wins, and null means none.
        return AppStore.load("dhc", false).getAppMenus().stream()
                .filter(m -> name.equals(m.getName().getDefaultItem())).findFirst().orElse(null);
    }

    private static DynamicObject classification(String name) {
        return BusinessDataServiceHelper.loadSingle("dhc_billclassification", "id,name,entryentity.billnew",
                new QFilter[]{new QFilter("name", "=", name)});
    }

    private static List<String> classifiedBills(String name) {
        // Fails with NullPointerException when no classification has that name.
        return classification(name).getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getDynamicObject("billnew").getString("number")).collect(Collectors.toList());
    }
}

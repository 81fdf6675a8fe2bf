/*
 * Exercises the subject tree form over a menu category made by MenuFixture. The first test builds
 * a subject from a prefix, a field picked in the property tree and a suffix. It saves the subject
 * and checks the stored dhc_billsubject row and the id written back into the tree row. The second
 * test sets the menu seqs in the app metadata and checks that moving a row up exchanges them.
 * After each test the menu fixture and every subject of the sample bill are deleted.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.AppStore;
import kd.bos.standin.Host;
import kd.fi.dhc.BillFixture;

class SubjectMenuTreePluginTest {
    /**
     * Selects subjects by the sample bill's number; used both for the cleanup and to load the
     * saved subject.
     */
    private static final QFilter[] OF_BILL = {new QFilter("billnumber", "=", BillFixture.BILL)};

    @AfterEach
    void clear() {
        MenuFixture.clear();
        DeleteServiceHelper.delete("dhc_billsubject", OF_BILL);
    }

    @Test
    void subjectOfPreTextFieldAndPostTextIsSavedWithItsRemarkAndABlankSubjectIsRefused() {
        MenuFixture.category("测试主题类", BillFixture.BILL);
        Host tree = Host.open("dhc_subjecttree", new HashMap<>());
        // Row 0 of the tree is the sample bill, the only bill in this category.
        assertEquals(BillFixture.BILL, tree.value("bindbillnum", 0));
        tree.itemClick("toolbarap", "btnsave");
        // Saving is refused while any row has an empty subject.
        assertEquals(List.of("存在单据主题为空，请设置单据主题再保存"), tree.shown());

        // Clicking billsubject on the selected row opens the dhc_billsubject child form for that
        // row.
        tree.selectRows("menuentryentity", 0).click("billsubject");
        Host subject = tree.child("dhc_billsubject");
        subject.operate("newentry");
        subject.setValue("pretext", "报销", 0);
        subject.click("rulefieldid");
        // Choosing the billno node in the property tree and confirming fills rulefieldid of the
        // new entry row.
        subject.child("dhc_proptree").treeNodeClick("propTree", "root", "billno").click("ok");
        subject.setValue("posttext", "号", 0).click("ok");

        // The subject text is the prefix, then the field key, then the suffix: "报销" + "billno" +
        // "号".
        assertEquals("报销billno号", tree.value("billsubject", 0));
        tree.itemClick("toolbarap", "btnsave");
        assertEquals("保存成功", tree.shown().get(tree.shown().size() - 1));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("dhc_billsubject",
                "remark,entryentity.pretext,entryentity.rulefieldid,entryentity.mark,entryentity.posttext", OF_BILL);
        assertEquals("报销billno号", saved.getString("remark"));
        // The saved subject's primary key is written back into the row's billsubjectid.
        assertEquals(saved.getPkValue(), tree.value("billsubjectid", 0));
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        // mark holds the same field key as rulefieldid.
        assertEquals(List.of("报销", "billno", "billno", "号"), List.of(row.getString("pretext"), row.getString("rulefieldid"),
                row.getString("mark"), row.getString("posttext")));

        // issue 13: ticking the recursive box lists the bills with their subjects
        tree.setValue("checkboxfield", true);
        assertEquals(List.of(BillFixture.BILL, "报销billno号"), List.of(tree.value("bindbillnum", 0), tree.value("billsubject", 0)));
    }

    /** Issue 18: finds 8, 15, 24. */
    @Test
    void billWithoutSubjectKeepsItsNameAndMovingItUpSwapsTheMenuSeqsOnTheCustomTree() {
        // Creates a category holding two bills and returns its id, which the menus carry as their
        // parent id.
        String category = MenuFixture.category("测试主题类", BillFixture.BILL, "dhc_billaccessed");
        AppMetadata app = AppStore.load(MenuFixture.APP, false);
        // Gives the sample bill seq 1 and the other bill seq 2, so dhc_billaccessed appears as row
        // 1 of the tree.
        app.getAppMenus().stream().filter(m -> category.equals(m.getParentId()))
                .forEach(m -> m.setSeq(BillFixture.BILL.equals(m.getFormId()) ? 1 : 2));
        AppStore.save(app);
        // The only subject saved belongs to the sample bill, so row 1 keeps its menu name.
        BillFixture.save("dhc_billsubject", "billname", "旧名称", "billnumber", BillFixture.BILL, "remark", "主题");
        Host tree = Host.open("dhc_subjecttree", new HashMap<>());
        assertEquals(List.of("接入单据", "dhc_billaccessed"), List.of(tree.value("bindbill", 1), tree.value("bindbillnum", 1)));

        // Moving row 1 up rewrites the seqs of both menus in the stored app metadata, which is
        // reloaded to check them.
        tree.selectRows("menuentryentity", 1).operate("moveentryup");
        assertEquals(List.of(2, 1), AppStore.load(MenuFixture.APP, false).getAppMenus().stream()
                .filter(m -> category.equals(m.getParentId())).map(AppMenuElement::getSeq).toList());
        assertNull(tree.<TreeView>control("menutreeview").find("dhc_m01"));
    }
}

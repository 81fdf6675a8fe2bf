/*
 * Tests the bill mapping tree form for the sample bill. Setup saves the seven mandatory column
 * rows for the accessed bill plus shared custom columns. The first test maps billstatus through
 * the property tree child form and sees the save refused while reimbursestatus is unmapped. It
 * then maps the reimburse statuses through the status form and its chooser, saves, and runs sync.
 * A second test opens the property tree on an entity that does not exist. clear runs before and
 * after each test because the fixtures write shared app menus and rows.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;
import kd.fi.dhc.BillFixture;

class BillMappingMenuTreePluginTest {
    /** The mandatory columns: number, type; billstatus and reimbursestatus start unmapped. */
    private static final String[][] COLUMNS = {{"company", "A"}, {"billno", "A"}, {"billsubject", "C"}, {"billstatus", "A"},
        {"reimbursestatus", "D"}, {"applicant", "A"}, {"createtime", "A"}};

    @BeforeEach
    @AfterEach
    void clear() {
        MenuFixture.clear();
        BillFixture.clear();
        // Only custom columns numbered CDN_9… are removed here, which are the ones this class
        // creates.
        DeleteServiceHelper.delete("dhc_billmapping", new QFilter[]{new QFilter("number", "like", "CDN_9%")});
    }

    @Test
    void mapsColumnsAndReimburseStatusesSavesThemAndSyncsCustomColumns() {
        Object accessed = MenuFixture.accessed();
        MenuFixture.category("测试映射类", BillFixture.BILL);
        // Rows 3 and 4 (billstatus and reimbursestatus) are saved with an empty mapping. Every
        // other column is mapped to its own number, and sequences run from 1 to 7.
        for (int i = 0; i < COLUMNS.length; i++) {
            boolean status = i == 3 || i == 4;
            mapping("0", COLUMNS[i][0], COLUMNS[i][1], status ? "" : COLUMNS[i][0], i + 1, "D", accessed);
        }
        // CDN_91 and CDN_92 are shared tag 1 columns, but only CDN_91 also gets a tag 0 row for
        // the accessed bill. So the tree shows 8 rows, and CDN_92 is left for sync to create.
        mapping("1", "CDN_91", "A", "", 8, "C", null);
        mapping("1", "CDN_92", "A", "", 9, "C", null);
        mapping("0", "CDN_91", "A", "", 8, "C", accessed);

        Host tree = Host.open("dhc_billmappingtree", new HashMap<>());
        assertEquals(8, tree.rows("entryentity").size());
        // Clicking mappingname on row 3 opens dhc_proptree; picking node billstatus and pressing
        // ok writes that number back into row 3.
        tree.selectRows("entryentity", 3).click("mappingname");
        tree.child("dhc_proptree").treeNodeClick("propTree", "root", "billstatus").click("ok");
        assertEquals("billstatus", tree.value("mappingnumber", 3));
        tree.itemClick("toolbarap", "btnsave");
        // The one column still unmapped, reimbursestatus, blocks the save, and the model still
        // counts as changed because nothing was written.
        assertEquals(List.of("[reimbursestatus]字段，单据字段及字段内容不可为空。"), tree.shown());
        assertTrue(tree.view().getModel().getDataChanged()); // issue 18 find 4: nothing saved, still changed

        // reimburse statuses: 报账中 = 已提交, 报账完成 = 已审核, then 待报账 takes the last one
        tree.selectRows("entryentity", 4).click("mappingname");
        Host statuses = tree.child("dhc_reimbursestatumapping");
        // Row 1 of the status form gets key B before the chooser scenario below.
        mapStatus(statuses, 1, "B");
        // issue 18 find 5: with row 2's chooser open too, row 1's chooser, emptied, still compares with its own [B]
        statuses.click("billstatus");
        // first holds the chooser opened from row 1. Row 2 then opens its own chooser and row 1 is
        // reselected. Confirming first with no row selected clears row 1's value.
        Host first = statuses.child("dhc_billmappingstatus");
        statuses.selectRows("entryentity", 2).click("billstatus").selectRows("entryentity", 1);
        first.selectRows("entryentity").click("btnok");
        assertEquals("", statuses.value("billstatus", 1));
        mapStatus(statuses, 1, "B");
        mapStatus(statuses, 2, "C");
        mapStatus(statuses, 0, "A");
        statuses.click("btnok");
        // Closing the status form writes a summary into row 4's mappingname. It lists each
        // reimburse status with the chosen bill status name, in row order 0 to 2.
        assertEquals("（待报账：暂存；报账中：已提交；报账完成：已审核；）", tree.value("mappingname", 4));

        tree.itemClick("toolbarap", "btnsave");
        assertEquals("保存映射配置成功。", last(tree));
        Map<String, DynamicObject> saved = rows();
        assertEquals("billstatus", saved.get("billstatus").getString("mappingname"));
        assertEquals("billstatus", saved.get("billstatus").getString("mappingnumber"));
        // The saved mappingnumber is a JSON object keyed by status row index. Each value is the
        // status key and the status name joined by an underscore, for example 1 → B_已提交.
        assertEquals("{\"0\":\"A_暂存\",\"1\":\"B_已提交\",\"2\":\"C_已审核\"}", saved.get("reimbursestatus").getString("mappingnumber"));

        // issue 8: sync creates the bill's missing custom column (its name read from the accessed bill)
        tree.itemClick("toolbarap", "btnsyn");
        // Sync creates CDN_92 for the bill. It copies cusattribute, mappingtype and sequence from
        // the shared row, reads billname from the accessed bill, and adds the row to the open grid
        // too.
        assertEquals("自定义字段同步成功。", last(tree));
        DynamicObject synced = rows().get("CDN_92");
        assertEquals(List.of("C", "A", 9, "日常报销单"), List.of(synced.getString("cusattribute"), synced.getString("mappingtype"),
                synced.getInt("sequence"), synced.getString("billname")));
        assertTrue(tree.rows("entryentity").stream().anyMatch(r -> "CDN_92".equals(r.getString("number"))));
    }

    @Test
    void propertyTreeOfAMissingEntityShowsTheErrorOnItsRoot() { // issue 18 find 6
        Host props = Host.open("dhc_proptree", Map.of("entityKey", "dhc_none", "entityName", "无"));
        // A missing entity does not fail the form; instead the root node's text carries an error
        // naming dhc_none.
        assertEquals("实体元数据dhc_none不存在", props.<TreeView>control("propTree").find("root").getText());
    }

    private static void mapStatus(Host statuses, int row, String status) {
        statuses.selectRows("entryentity", row).click("billstatus");
        Host chooser = statuses.child("dhc_billmappingstatus");
        // Finds the chooser row whose statuskey equals status. indexOf gives -1 when no row
        // matches, and that value is passed on to selectRows.
        int index = chooser.rows("entryentity").stream().map(r -> r.getString("statuskey")).collect(Collectors.toList()).indexOf(status);
        chooser.selectRows("entryentity", index).click("btnok");
    }

    private static void mapping(String tag, String number, String type, String mapped, int sequence, String attribute, Object bill) {
        // Tag 0 rows point at the accessed bill and carry BILL as billnumber, while shared rows
        // have a null bill and an empty billnumber. The name always equals the number.
        BillFixture.save("dhc_billmapping", "tag", tag, "number", number, "name", number, "mappingtype", type, "mappingname", mapped,
                "mappingnumber", mapped, "sequence", sequence, "cusattribute", attribute, "bill", bill,
                "billnumber", bill == null ? "" : BillFixture.BILL, "enable", "1");
    }

    private static Map<String, DynamicObject> rows() {
        // toMap throws on a repeated number, so each column may have only one row for BILL.
        return QueryServiceHelper.query("dhc_billmapping", "number,mappingname,mappingnumber,cusattribute,mappingtype,sequence,billname",
                new QFilter[]{new QFilter("billnumber", "=", BillFixture.BILL)}).stream()
                .collect(Collectors.toMap(r -> r.getString("number"), r -> r));
    }

    private static String last(Host host) {
        // Returns the most recent shown message; this throws if none has been shown.
        return host.shown().get(host.shown().size() - 1);
    }
}

/*
 * Checks the header-config form, which edits the shared column list (tag 1 rows) and keeps a tag 0
 * copy of each custom column for every accessed bill. The test seeds two accessed bills and one
 * system column, then adds two columns and checks their generated numbers and per-bill copies.
 * Next it gives one copy a mapping value and checks that deleting that column asks first, while
 * renaming the other updates every copy. reset() empties both entities before and after the test.
 */
package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/**
 * J13: the mapping column list; custom columns reach the mapping rows of every accessed bill.
 */
class BillMappingHeaderConfigPluginTest {
    /**
     * The second accessed bill; every custom column must get a copy for it as well as for BILL.
     */
    private static final String TRIP = "er_tripreimbursebill";

    @Test
    void customColumnsAreAddedRenamedAndDeletedForEveryAccessedBillButSystemColumnsStay() {
        reset();
        save("dhc_billaccessed", "number", BILL, "name", "日常报销单");
        save("dhc_billaccessed", "number", TRIP, "name", "差旅报销单");
        // This tag 1 row with cusattribute D is the column the delete below refuses, and the only
        // row the grid shows at first.
        save("dhc_billmapping", "name", "单据编号", "number", "billno", "mappingtype", "A", "cusattribute", "D", "tag", "1",
                "sequence", 1);

        // a system column cannot be deleted; two custom columns are added
        Host cfg = Host.open("dhc_headerconfig", new HashMap<>());
        cfg.selectRows("entryentity", 0).itemClick("advcontoolbarap", "btndelete");
        assertEquals(List.of("系统默认字段不允许删除。"), cfg.shown());
        assertEquals(1, cfg.rows("entryentity").size());
        cfg.itemClick("advcontoolbarap", "btnadd").setValue("name", "备注", 1);
        cfg.itemClick("advcontoolbarap", "btnadd").setValue("name", "项目", 2);
        cfg.itemClick("billtoolbarap", "btnsave");
        assertTrue(cfg.closed());
        // The order follows the query sort: sequence, then tag 1 before tag 0, then bill number.
        // New columns are numbered CDN_0 and CDN_1 in the order they were added and take sequences
        // 2 and 3 after the existing 1. Each one has a tag 0 copy per accessed bill.
        assertEquals(List.of("1:billno:单据编号:1:", "1:CDN_0:备注:2:", "0:CDN_0:备注:2:" + BILL, "0:CDN_0:备注:2:" + TRIP,
                "1:CDN_1:项目:3:", "0:CDN_1:项目:3:" + BILL, "0:CDN_1:项目:3:" + TRIP), rows());

        // 项目 is mapped on one bill: deleting it asks first; 备注 is renamed
        DynamicObject row = BusinessDataServiceHelper.loadSingle("dhc_billmapping", "mappingnumber", new QFilter[]{
            new QFilter("number", "=", "CDN_1"), new QFilter("billnumber", "=", BILL)});
        // Giving the BILL copy of CDN_1 a mappingnumber is what makes the later delete of 项目 ask
        // first; the question names that bill's display name.
        row.set("mappingnumber", "description");
        SaveServiceHelper.save(new DynamicObject[]{row});
        cfg = Host.open("dhc_headerconfig", new HashMap<>());
        // Row 1 (备注) is renamed to 说明 and row 2 (项目) is selected for delete. While the question is
        // open, the grid still holds all 3 rows.
        cfg.setValue("name", "说明", 1).selectRows("entryentity", 2).itemClick("advcontoolbarap", "btndelete");
        assertEquals("自定义项：[项目]已在[日常报销单]做了映射值设置如删除字段，保存后所有设置将一同删除。", cfg.confirm());
        assertEquals(3, cfg.rows("entryentity").size());
        cfg.answerConfirm(MessageBoxResult.Yes).itemClick("billtoolbarap", "btnsave");
        // After the save, CDN_1 and all its copies are gone, and the new name 说明 is on the shared
        // row and on both copies of CDN_0.
        assertEquals(List.of("1:billno:单据编号:1:", "1:CDN_0:说明:2:", "0:CDN_0:说明:2:" + BILL, "0:CDN_0:说明:2:" + TRIP),
                rows());
        reset();
    }

    /** tag:number:name:sequence:accessed bill of every mapping row. */
    private static List<String> rows() {
        // There is no filter, so every mapping row is read. Tag 1 rows have no bill, so a null
        // bill.number becomes an empty string and the joined text ends in a colon.
        return QueryServiceHelper.query("dhc_billmapping", "tag,number,name,sequence,bill.number", null,
                "sequence,tag desc,billnumber").stream()
                .map(r -> String.join(":", r.getString("tag"), r.getString("number"), r.getString("name"), r.getString("sequence"),
                        Objects.toString(r.getString("bill.number"), "")))
                .collect(Collectors.toList());
    }

    private static void reset() {
        // The null filter array is relied on to delete every row. Mapping rows are deleted before
        // the accessed bills they point to.
        QFilter[] all = null;
        DeleteServiceHelper.delete("dhc_billmapping", all);
        DeleteServiceHelper.delete("dhc_billaccessed", all);
    }
}

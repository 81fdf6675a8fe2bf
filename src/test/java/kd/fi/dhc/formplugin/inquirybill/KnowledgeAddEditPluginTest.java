/*
 * Drives the knowledge add/edit form of an inquiry bill, opened with custom parameters such as
 * inquiryBillId, operation and sscId. The first test creates an area usable by one shared service
 * org and a category in it. It then adds two rows whose items are made in the Q&A form and
 * returned as close data, edits one row, and deletes both after a confirmation. The second test
 * views a row that holds only an item, then closes the adding form after that item was deleted
 * directly. Stored rows are checked by loading the saved bill by the form's primary key.
 */
package kd.fi.dhc.formplugin.inquirybill;

import static kd.fi.dhc.BillFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** J10: knowledge Q&A rows of an inquiry bill: area and category, the Q&A form, deletion through the knowledge service. */
class KnowledgeAddEditPluginTest {
    /**
     * The form under test; the inquiry bill's rows are saved under this entity.
     */
    private static final String FORM = "dhc_knowledge_add";
    /**
     * The knowledge item entity that the Q&A child form edits and the rows point to.
     */
    private static final String INFO = "som_knowledge_info";

    @Test
    void rowsAreLinkedToKnowledgeItemsEditedAndDeletedWithTheirItems() {
        Object ssc = save("bos_org", "number", "ssc10", "name", "共享中心").getPkValue();
        DynamicObject area = BusinessDataServiceHelper.newDynamicObject("som_knowledge_area");
        area.set("number", "A10");
        area.getDynamicObjectCollection("usessc").addNew().set("fbasedataid", ssc);
        SaveServiceHelper.save(new DynamicObject[]{area});
        Object subject = save("som_knowledge_subject_f7", "number", "S10", "area", area).getPkValue();
        Map<String, Object> params = new HashMap<>(Map.of("inquiryBillId", 1010L, "operation", "addknowledge",
                "sscId", ssc.toString(), "questionDesc", "发票怎么开？", "questionReply", "找财务"));
        Host bill = Host.open(FORM, params);
        // The inquiryBillId parameter is copied into the inquirybillid field.
        assertEquals(1010L, bill.value("inquirybillid"));

        // a new row: the category F7 needs an area first
        bill.itemClick("advcontoolbarap", "tb_new").selectRows("knowledgeentry", 0).f7("subject", 0);
        // With no area in the row, the category F7 only shows a prompt; opened() is empty, so no
        // list form opens.
        assertEquals(List.of("请先选择知识领域。"), bill.shown());
        assertTrue(bill.opened().isEmpty());
        // the row's operation column, sent through packageData: adding (addknowledge) hides and locks viewKnowledge
        assertEquals(List.of("editknowledge visible", "viewKnowledge hidden locked"), bill.operationItems("operationcolumnap", 0)
                .stream().map(i -> i.getOperationKey() + (i.isVisible() ? " visible" : " hidden") + (i.isLocked() ? " locked" : ""))
                .collect(Collectors.toList()));
        // The area F7 is filtered by the sscId parameter through the area's usessc multi-select
        // field.
        bill.f7("area", 0);
        assertEquals("usessc.fbasedataid.id = " + ssc, filterOf(bill.child("som_knowledge_area")));

        long first = addRow(bill, 0, area.getPkValue(), subject, "Q-1", "发票怎么开？");
        long second = addRow(bill, 1, area.getPkValue(), subject, "Q-2", "报销多久到账？");
        // The saved rows hold the item ids in row order.
        assertEquals(List.of(first, second), stored(bill, "knowledge"));

        // editing a linked row opens its item; the new question comes back into the row
        bill.selectRows("knowledgeentry", 0).operate("editknowledge");
        Host info = bill.child(INFO);
        // Editing a linked row opens the item in EDIT status, with the row's item id as pk and
        // "edit" as the operation parameter.
        BillShowParameter p = (BillShowParameter) info.view().getFormShowParameter();
        assertEquals(List.of(OperationStatus.EDIT, String.valueOf(first), "edit"),
                List.of(p.getStatus(), p.getPkId(), p.getCustomParam("operation")));
        info.setValue("name", "发票在哪开？").operate("save");
        // The close data names row 0, so only that row's knowledgename changes; row 1 keeps its
        // question.
        info.close(returned(first, 0, area.getPkValue(), subject, "Q-1", "发票在哪开？"));
        assertEquals(List.of("发票在哪开？", "报销多久到账？"), stored(bill, "knowledgename"));

        // deleting asks, then removes the items through the knowledge service and the rows
        bill.selectRows("knowledgeentry", 0, 1).itemClick("advcontoolbarap", "tb_del");
        // The confirmation counts the two selected non-blank rows.
        assertEquals("删除选中的2条非空白记录后将无法恢复，请确认是否删除？", bill.confirm());
        // Nothing is removed before the answer, so both rows are still there.
        assertEquals(2, bill.rows("knowledgeentry").size());
        bill.answerConfirm(MessageBoxResult.Yes);
        // Yes deletes both items from the item entity and, per the next assertion, every stored
        // row.
        assertFalse(QueryServiceHelper.exists(INFO, first));
        assertFalse(QueryServiceHelper.exists(INFO, second));
        assertEquals(List.of(), stored(bill, "knowledge"));
    }

    @Test
    void viewsARowWithoutAreaAndClosesOverAnItemDeletedElsewhere() {
        Object item = save(INFO, "number", "Q-9", "name", "发票怎么开？").getPkValue();
        // A bill saved directly with only the knowledge item set, leaving the row without area and
        // category.
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(FORM);
        stored.set("inquirybillid", 1011L);
        stored.getDynamicObjectCollection("knowledgeentry").addNew().set("knowledge", item);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // issue 17 find 16: viewing a row without area and category opens its item
        Host view = Host.open(FORM, new HashMap<>(Map.of("inquiryBillId", 1011L, "operation", "viewknowledge")), stored.getPkValue());
        view.selectRows("knowledgeentry", 0).operate("viewKnowledge");
        assertEquals(String.valueOf(item), ((BillShowParameter) view.child(INFO).view().getFormShowParameter()).getPkId());
        // find 20: leaving the adding form after its item was deleted elsewhere closes and saves, the row kept
        Host add = Host.open(FORM, new HashMap<>(Map.of("inquiryBillId", 1011L, "operation", "addknowledge")), stored.getPkValue());
        // The item is deleted outside the form before the form is closed.
        DeleteServiceHelper.delete(INFO, new QFilter[]{new QFilter("id", "=", item)});
        // Closing with no return data still closes the form and saves.
        assertTrue(add.close(null).closed());
        // The row is kept and still holds the id of the deleted item.
        assertEquals(List.of(item), stored(add, "knowledge"));
    }

    /** The user fills area and category of a row, then has the Q&A form add its item (as the ssc plug-in returns it). */
    private static long addRow(Host bill, int row, Object area, Object subject, String number, String question) {
        // Row 0 already exists from the earlier tb_new click in the test, so only later rows need
        // a new line.
        if (row > 0) {
            bill.itemClick("advcontoolbarap", "tb_new");
        }
        bill.selectRows("knowledgeentry", row).setValue("area", area, row);
        bill.selectRows("knowledgeentry", row).f7("subject", row);
        // The category F7 is filtered by the area chosen in this row.
        assertEquals("area = " + area, filterOf(bill.child("som_knowledge_subject_f7")));
        bill.setValue("subject", subject, row).selectRows("knowledgeentry", row).operate("editknowledge");
        Host info = bill.child(INFO);
        BillShowParameter p = (BillShowParameter) info.view().getFormShowParameter();
        // A row with no item opens the item form in ADDNEW status and passes the row's area and
        // category ids.
        assertEquals(List.of(OperationStatus.ADDNEW, "addNew", area, subject),
                List.of(p.getStatus(), p.getCustomParam("operation"), p.getCustomParam("areaId"), p.getCustomParam("subjectId")));
        info.setValue("number", number).setValue("name", question).setValue("area", area).setValue("group", subject)
                .operate("save");
        // After the save, the child model's primary key is the new item's id, which the row will
        // store.
        long id = (Long) info.view().getModel().getDataEntity().getPkValue();
        // The close data carries rowIndex, so the form writes the item into that row rather than
        // into the selected one.
        info.close(returned(id, row, area, subject, number, question));
        return id;
    }

    private static Map<String, Object> returned(long id, int row, Object area, Object subject, String number, String question) {
        // The keys must match what the form reads from the close data; Map.of rejects null values,
        // so every argument must be set.
        return Map.of("pkId", id, "rowIndex", row, "areaId", area, "subjectId", subject, "number", number, "question", question);
    }

    private static String filterOf(Host f7) {
        // Compared as text, so the expected strings must match the filter's toString exactly, e.g.
        // "area = " plus the id.
        return ((ListShowParameter) f7.view().getFormShowParameter()).getListFilterParameter().getFilter().toString();
    }

    /** A field of the stored rows of the bill. */
    private static List<Object> stored(Host bill, String field) {
        // Loads the bill by the form's current primary key, so the form must already have been
        // saved.
        return BusinessDataServiceHelper.loadSingle(bill.view().getModel().getDataEntity().getPkValue(), FORM)
                .getDynamicObjectCollection("knowledgeentry").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }
}

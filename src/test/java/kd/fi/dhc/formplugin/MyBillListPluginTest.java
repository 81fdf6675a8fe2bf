/*
 * Walks the my-bills list as seed.me over data from MyBillsSeed. It filters by bill kind and
 * checks the live status, reimburse status and handler on each row. It also checks that a stored
 * business status survives and that the billno link opens the source bill for editing. Finally it
 * checks that the flowchart, image and track-up row actions work once one row is selected. The
 * finally block clears the image entry and the seeded data even when an assertion fails.
 */
package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Images;
import kd.bos.standin.Workflow;

/** J1: the my-bills list shows the user's bills with live status and handler, opens them, shows their flow and image. */
class MyBillListPluginTest {
    private static final String LIST = "billlistap";

    @Test
    void myBillsByKindWithLiveStatusOpenFlowchartImageAndTrackUp() {
        MyBillsSeed seed = new MyBillsSeed();
        try {
            Host.login(seed.me);
            Host list = Host.open("dhc_mybilllist_list", new HashMap<>());
            list.filterSearch("billkind.id", seed.emptyKind);
            // A kind with no bill types filters every row out.
            assertEquals(Map.of(), rows(list));

            // only my bills (creator or applicant), with the status of the source bill now and its handler
            list.filterSearch("billkind.id", seed.kind);
            // The billnew F7 is limited to the bill types of the chosen kind, which here is only
            // BILL.
            assertEquals("[id in [" + BILL + "]]", list.filterF7("billnew.name").toString());
            assertEquals(Map.of("R-1", List.of("已审核", "2", ""), "R-2", List.of("已提交", "1", "部门经理审批 / 李四"),
                    "R-3", List.of("已提交", "1", "")), rows(list));
            // the business status the sync stored stays
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(list.rows(LIST).get(0).getPkValue(), "dhc_mybilllist");
            // The column is changed straight in storage and then reread through the list rows.
            stored.set("businessstatus", "待付款");
            SaveServiceHelper.save(new DynamicObject[]{stored});
            assertEquals("待付款", list.rows(LIST).get(0).get("businessstatus"));

            // the billno link opens the source bill
            list.hyperLinkClick("billno", index(list, "R-1"));
            BillShowParameter shown = (BillShowParameter) list.child(BILL).view().getFormShowParameter();
            // The link opens the source bill by its id, as a string, in EDIT status.
            assertEquals(List.of(String.valueOf(seed.audited), OperationStatus.EDIT), List.of(shown.getPkId(), shown.getStatus()));
            assertEquals("R-1", list.child(BILL).value("billno"));

            // row actions need one selected row
            list.operate("donothing-viewflow");
            // With no row selected, the action only shows a message and does nothing else.
            assertEquals(List.of("请选择要执行的数据。"), list.shown());
            Object row = list.rows(LIST).get(index(list, "R-2")).getPkValue();
            // The image number is registered for the in-process bill, R-2, which is the row
            // selected next.
            Images.put(seed.inProcess, "IMG-2");
            list.selectRows(LIST, row);
            // All three actions succeed on the single selected row. The flowchart is recorded on
            // this page as bill type and bill id. The image viewer receives the registered image
            // number.
            assertEquals(List.of(true, true, true), List.of(list.operate("donothing-viewflow").isSuccess(),
                    list.operate("donothing-viewimage").isSuccess(), list.operate("doctrackup").isSuccess()));
            assertEquals(List.of(BILL + ":" + seed.inProcess), Workflow.flowcharts(list.view().getPageId()));
            assertEquals(Map.of("imageNumber", "IMG-2", "billId", String.valueOf(seed.inProcess), "billType", BILL),
                    list.child("task_imageviewer").view().getFormShowParameter().getCustomParams());
            // Still one message, so the three successful actions added none.
            assertEquals(1, list.shown().size());
        } finally {
            // Clears the image entry first so the registered number does not outlive this test.
            Images.put(seed.inProcess, null);
            seed.clear();
        }
    }

    /** billno -> [status name, reimburse status, current handler] of the rows the list shows. */
    private static Map<String, List<Object>> rows(Host list) {
        // Keyed by billno; a repeated billno among the list rows would make toMap throw.
        return list.rows(LIST).stream().collect(Collectors.toMap(r -> r.getString("billno"),
                r -> List.of(r.get("billstatusext"), r.get("reimbursestatus"), r.get("currentdealer"))));
    }

    private static int index(Host list, String billNo) {
        // Returns -1 when no row has that number.
        return list.rows(LIST).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).indexOf(billNo);
    }
}

/*
 * Runs the bill data-initialisation list from start to finish. BillFixture seeds a column mapping,
 * a status mapping, three source bills and one dhc_billdatainit row for BILL. The progress button
 * is first tried with no selection and then with the uninitialised row. The execute button is then
 * confirmed and the background work awaited. Results are read back from my bills, from the
 * dhc_datainitrecord row and from the list row itself. BillFixture.clear runs at the start and the
 * end because the rows it saves are shared with other tests.
 */
package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Threads;
import kd.fi.dhc.BillFixture;

/**
 * J5 from the list: execute the init of a bill type, the bills reach my bills; progress only of initialised types.
 */
class BillDataInitListPluginTest {

    @Test
    void executingTheInitOfASelectedBillTypeSyncsItsBillsAndOpensItsProgress() {
        BillFixture.clear();
        BillFixture.map("billno", "A", "billno", "D");
        BillFixture.mapStatus();
        String day = LocalDate.now().minusDays(2).toString();
        // The three bills have different dates and statuses, but the map checked after the run
        // shows all three synced with their billstatus A, C and B unchanged.
        bill("I-1", "A", day, null, null, "差旅");
        bill("I-2", "C", day, null, null, "餐费");
        bill("I-3", "B", LocalDate.now().toString(), null, null, "住宿");
        Object row = BillFixture.save("dhc_billdatainit", "bill", BILL, "initstatus", "A").getPkValue();

        Host list = Host.open("dhc_billdatainit_list", new HashMap<>());
        // The first click has no row selected and the second selects the row still in status A.
        // Each click adds one message, in the order the next assertion expects.
        list.itemClick("toolbarap", "btn_viewprogress");
        list.selectRows("billlistap", row).itemClick("toolbarap", "btn_viewprogress");
        assertEquals(List.of("请选择要查看进度的单据。", "单据未初始化，无法查看进度。"), list.shown());

        list.itemClick("toolbarap", "btn_execute");
        assertEquals("请确认是否执行选中单据的数据初始化操作。", list.confirm());
        list.answerConfirm(MessageBoxResult.Yes);
        // The init runs on another thread, so results are read only after Threads.awaitIdle. The
        // start notice is therefore the third shown message.
        Threads.awaitIdle();
        assertEquals("初始化进程已开始，你可关闭窗口，进程将持续执行。", list.shown().get(2));
        assertEquals(Map.of("I-1", "A", "I-2", "C", "I-3", "B"), myBills());
        DynamicObject record = QueryServiceHelper.queryOne("dhc_datainitrecord", "billtotal,initamount,saveamount,exestatus",
                new QFilter[]{new QFilter("bill", "=", BILL)});
        // All three counts are 3, matching the three seeded bills: found, initialised and saved.
        assertEquals(List.of(3, 3, 3, "2"), List.of(record.get("billtotal"), record.get("initamount"),
                record.get("saveamount"), record.get("exestatus")));
        // The init row's initstatus moves from the seeded A to D after the run. After that, the
        // progress button opens dhc_initprogress with BILL as fromMetaNumber.
        assertEquals(List.of("D"), list.rows("billlistap").stream().filter(r -> row.equals(r.getPkValue()))
                .map(r -> r.get("initstatus")).collect(Collectors.toList()));

        list.itemClick("toolbarap", "btn_viewprogress");
        assertEquals(BILL, list.child("dhc_initprogress").view().getFormShowParameter().getCustomParam("fromMetaNumber"));
        BillFixture.clear();
    }

    /**
     * Maps billno to billstatus for each my-bills row whose billnew is BILL. A repeated billno
     * would keep only the last row's status, because put overwrites.
     */
    private static Map<Object, Object> myBills() {
        Map<Object, Object> rows = new HashMap<>();
        QueryServiceHelper.query("dhc_mybilllist", "billno,billstatus", new QFilter[]{new QFilter("billnew", "=", BILL)})
                .forEach(r -> rows.put(r.get("billno"), r.get("billstatus")));
        return rows;
    }
}

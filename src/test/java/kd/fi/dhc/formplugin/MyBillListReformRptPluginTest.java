/*
 * Tests the my-bills report as seed.me. The first test adds a shared custom column CDN_1 and an
 * image-state row for the in-process bill, then filters by a creation-time range and bill kind. It
 * checks row order, live statuses, the custom column, image status, the billno link, the one-row
 * rule of track-up, and export of selected rows. The second test checks that empty company or
 * applicant filter items are ignored, and that a scheme search stays in force for its user after
 * another user opens the report. Each finally removes what its test added.
 */
package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.date;
import static kd.fi.dhc.BillFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;

/** J2: the my-bills report queries the user's bills in date batches and fills live statuses and custom columns per row. */
class MyBillListReformRptPluginTest {
    private static final String GRID = "reportlistap";

    @Test
    void reportRowsInDateBatchesWithLiveStatusesCustomColumnAndLink() {
        MyBillsSeed seed = new MyBillsSeed();
        // Shared column CDN_1 named 事由; the report adds it as a column keyed by its number, shown
        // last in the expected rows.
        Object column = save("dhc_billmapping", "number", "CDN_1", "name", "事由", "tag", "1", "cusattribute", "C",
                "mappingtype", "A").getPkValue();
        // Only the in-process bill gets an image state, 2; bills without an entry show null.
        Object image = save("task_billimagemap", "billid", String.valueOf(seed.inProcess), "imagestate", "2").getPkValue();
        try {
            Host.login(seed.me);
            Host report = Host.open("dhc_mybillrpt", new HashMap<>());
            report.filterItem("createtime", ">=", date("2024-03-01")).filterItem("createtime", "<", date("2024-03-11"))
                    .filterSearch("billkind.id", seed.kind);

            // batches [03-01, 03-06) and [03-06, 03-11), newest first in each
            assertEquals(List.of(
                    List.of("R-3", BILL, "已提交", "1", "", "住宿"),
                    List.of("R-1", BILL, "已审核", "2", "", "差旅"),
                    List.of("R-2", BILL, "已提交", "1", "部门经理审批 / 李四", "餐费")),
                    rows(report, "billnoshow", "billtypeno", "billstatus", "reimstashow", "currentdealer", "CDN_1"));
            // Only the third row, R-2 (the in-process bill), has an image state.
            assertEquals(Arrays.asList(null, null, "2"), rows(report, "imagestatusshow").stream().map(r -> r.get(0))
                    .collect(Collectors.toList()));

            // Row 1 is R-1, so its link opens the audited bill by id.
            report.hyperLinkClick("billnoshow", 1);
            assertEquals(String.valueOf(seed.audited),
                    ((BillShowParameter) report.child(BILL).view().getFormShowParameter()).getPkId());

            report.selectRows(GRID, 0, 1);
            // Two selected rows make track-up fail with a message. Selecting just row 1 then
            // exports that one row only.
            assertFalse(report.operate("doctrackup").isSuccess());
            assertEquals(List.of("不支持批量操作，请重新选择数据。"), report.shown());
            assertEquals(List.of(List.of("R-1")), report.selectRows(GRID, 1).export().stream()
                    .map(r -> List.of(r.get("billnoshow"))).collect(Collectors.toList()));
        } finally {
            // Each row is deleted by its own id, so seeded rows with the same number are not
            // touched.
            DeleteServiceHelper.delete("dhc_billmapping", new QFilter[]{new QFilter("id", "=", column)});
            DeleteServiceHelper.delete("task_billimagemap", new QFilter[]{new QFilter("id", "=", image)});
            seed.clear();
        }
    }

    @Test
    void emptyCompanyOrApplicantItemIsSkippedAndSchemeSearchStaysWithItsUser() {
        MyBillsSeed seed = new MyBillsSeed();
        try {
            Host.login(seed.me);
            Host report = Host.open("dhc_mybillrpt", new HashMap<>());
            report.filterItem("createtime", ">=", date("2024-03-01")).filterItem("createtime", "<", date("2024-03-11"))
                    .filterItem("company", "=", null).filterItem("applicant", null, null).filterSearch("billkind.id", seed.kind);
            assertEquals(3, report.rows(GRID).size());
            // Switching to the empty kind leaves no rows, which shows the kind filter still
            // applies.
            report.filterSearch("billkind.id", seed.emptyKind);
            assertEquals(0, report.rows(GRID).size());

            // a scheme search: the common filter no longer counts, for me, also after another user opens the report
            FilterContainerSearchClickArgs scheme = new FilterContainerSearchClickArgs(new SearchClickEvent(report.view(),
                    List.of(), Map.of("schemefilter", List.of()), Map.of()), null);
            report.view().fire(AbstractReportFormPlugin.class, p -> p.filterContainerSearchClick(scheme));
            // After the scheme search the empty-kind common filter no longer applies, so all three
            // rows return.
            assertEquals(3, report.refresh().rows(GRID).size());
            // Another user opening the report must not reset seed.me's scheme search; the count is
            // checked again after switching back.
            Host.login(seed.other);
            Host.open("dhc_mybillrpt", new HashMap<>());
            Host.login(seed.me);
            assertEquals(3, report.refresh().rows(GRID).size());
        } finally {
            seed.clear();
        }
    }

    /** These columns of the report's rows, in order. */
    private static List<List<Object>> rows(Host report, String... keys) {
        // Picks each row's values for the given keys, in the order the keys are given.
        return report.rows(GRID).stream().map(r -> Arrays.stream(keys).map(r::get).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }
}

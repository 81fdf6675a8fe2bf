/*
 * Checks the scheduled status sync from source bills into dhc_mybilllist rows. Each test clears
 * the fixture data and sets up status mappings. It creates source bills with BillFixture.bill and
 * has their list rows written through DataSynchronizationExecutor or BillFixture.sync. Then it
 * changes or deletes the source bills, runs the dhc_statusupdate job by name and reads the row
 * back through row(). The first test covers a changed bill, a deleted bill and a row whose billnew
 * names another bill type. The second covers a bill type whose mappings lack a usable status
 * mapping or a reimburse-status mapping.
 */
package kd.fi.dhc.schedule;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Scheduler;
import kd.fi.dhc.BillFixture;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;

/**
 * J6: the scheduled status sync carries the source bills' status into my bills.
 */
class StatusUpdateSchedulerTest {

    @Test
    void updatesChangedStatusDeletesRowsOfDeletedBillsAndLeavesUnmappedBillTypesAlone() {
        BillFixture.clear();
        BillFixture.mapStatus();
        BillFixture.map("billno", "A", "billno", "D");
        long changed = bill("S-1", "A", "2024-04-01", 0L, 0L, "");
        long gone = bill("S-2", "B", "2024-04-01", 0L, 0L, "");
        // Writes list rows for both bills before anything changes, so the job has one row to
        // update and one to remove.
        new DataSynchronizationExecutor(BILL, Set.of(changed, gone), DataSynTypeEnum.SYN_DATA).execute();
        // A row saved by hand with the billid of the bill about to be deleted, but under billnew
        // dhc_billaccessed, which gets no mapping here. Its values must come through both the job
        // run and the deletion unchanged, which shows rows are matched by billnew as well as
        // billid.
        Object unmapped = BillFixture.save("dhc_mybilllist", "billid", gone, "billnew", "dhc_billaccessed", "billstatus", "A",
                "billstatusext", "暂存", "reimbursestatus", "0").getPkValue();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(changed, BILL);
        // Moves the source bill to status C, so the job has a difference to carry into the list
        // row.
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Removes the source bill only; its list row is left for the job to delete.
        DeleteServiceHelper.delete(BILL, new QFilter[]{new QFilter("id", "=", gone)});

        Scheduler.run("dhc_statusupdate");

        // The status name and reimburse status expected with C come from the mappings set up by
        // BillFixture.mapStatus.
        assertEquals("C/已审核/2", row(new QFilter("billid", "=", changed)));
        assertNull(QueryServiceHelper.queryOne("dhc_mybilllist", "id",
                new QFilter[]{new QFilter("billnew", "=", BILL), new QFilter("billid", "=", gone)}));
        assertEquals("A/暂存/0", row(new QFilter("id", "=", unmapped)));
        // Removes the hand-saved row so it does not stay in dhc_mybilllist for later tests.
        DeleteServiceHelper.delete("dhc_mybilllist", new QFilter[]{new QFilter("id", "=", unmapped)});
    }

    @Test
    void billTypeWithOnlyOneStatusMappingDoesNotStopTheRun() {
        BillFixture.clear();
        BillFixture.mapStatus();
        long changed = bill("S-3", "A", "2024-04-01", 0L, 0L, "");
        // Writes the list row while the bill still has status A, which gives the "A/暂存/0" checked
        // later.
        BillFixture.sync(changed);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(changed, BILL);
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Selects the billstatus mapping rows of BILL in dhc_billmapping, deleted twice below to
        // switch between the two cases.
        QFilter[] status = {new QFilter("billnumber", "=", BILL), new QFilter("number", "=", "billstatus")};

        // status mapped to a field that is no bill status, or no status mapping at all: the bill type is left alone
        DeleteServiceHelper.delete("dhc_billmapping", status);
        BillFixture.map("billstatus", "A", "description", "D");
        Scheduler.run("dhc_statusupdate");
        DeleteServiceHelper.delete("dhc_billmapping", status);
        // The row is checked only after both runs, so each run must end without changing it: first
        // with status mapped to description, then with no status mapping at all.
        Scheduler.run("dhc_statusupdate");
        assertEquals("A/暂存/0", row(new QFilter("billid", "=", changed)));
        // only the status mapping: status and name synced, no reimburse status
        DeleteServiceHelper.delete("dhc_billmapping", new QFilter[]{new QFilter("billnumber", "=", BILL)});
        BillFixture.map("billstatus", "A", "billstatus", "D");
        Scheduler.run("dhc_statusupdate");
        // With no reimburse-status mapping, reimbursestatus ends as a single space, which gives
        // the trailing " " after the last slash.
        assertEquals("C/已审核/ ", row(new QFilter("billid", "=", changed)));
        BillFixture.clear();
    }

    /**
     * Joins the status, status name and reimburse status of one dhc_mybilllist row with slashes,
     * for example "C/已审核/2". Callers pass a filter that matches exactly one row.
     */
    private static String row(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne("dhc_mybilllist", "billstatus,billstatusext,reimbursestatus",
                new QFilter[]{filter});
        return row.getString("billstatus") + "/" + row.getString("billstatusext") + "/" + row.getString("reimbursestatus");
    }
}

/*
 * Runs the bill data initialisation end to end. init() saves an init record and a cache entry
 * covering three days, runs MessagePublisher4Init, waits for the consumer threads and checks one
 * ack per day. The test seeds five source bills over those days, together with field mappings, a
 * subject built from two entry rows and a classification. It adds a database check constraint that
 * rejects the bill numbered BAD, so the third day fails and is recorded. A second run after that
 * bill is renamed rewrites every row, and a final publish for a day whose key is in the cache
 * leaves the counts unchanged.
 */
package kd.fi.dhc.runnable;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.bill;
import static kd.fi.dhc.BillFixture.date;
import static kd.fi.dhc.BillFixture.map;
import static kd.fi.dhc.BillFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;
import kd.bos.standin.Mq;
import kd.bos.standin.Threads;
import kd.fi.dhc.BillFixture;
import kd.fi.dhc.dto.BillDataInitMessage;
import kd.fi.dhc.factory.PublisherFactory;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * J5 back end: the publisher sends one message per day, the consumer has each day's bills synchronised into my bills.
 */
class MessagePublisher4InitTest {
    /**
     * The my-bill rows of the sample bill, selected through billnew.
     */
    private static final QFilter[] MY_BILLS = {new QFilter("billnew", "=", BILL)};

    @Test
    void initialisesEachBillOnceWithItsMappedValuesAndRecordsAFailingDay() {
        BillFixture.clear();
        // Removes exception records of earlier runs, so the queryOne below finds only this run's
        // record.
        DeleteServiceHelper.delete("dhc_initexceptionrecord", new QFilter[]{new QFilter("entitynumber", "=", BILL)});
        Object user = save("bos_user", "number", "u5", "name", "张三").getPkValue();
        Object org = save("bos_org", "number", "o5", "name", "总部").getPkValue();
        DynamicObject subject = BusinessDataServiceHelper.newDynamicObject("dhc_billsubject");
        BillFixture.set(subject.getDynamicObjectCollection("entryentity").addNew(), "pretext", "报销:", "mark", "description");
        BillFixture.set(subject.getDynamicObjectCollection("entryentity").addNew(), "pretext", "申请人", "mark", "applier.name", "posttext", "_");
        SaveServiceHelper.save(new DynamicObject[]{subject});
        // Mappings from dhc_mybilllist fields to source values; billsubject is mapped through the
        // saved subject's id, so its text comes from the two entry rows above.
        map("billno", "A", "billno", "D");
        map("company", "A", "company.name", "D");
        map("applicant", "A", "applier", "D");
        map("createtime", "A", "createtime", "D");
        map("billsubject", "C", subject.getPkValue().toString(), "D");
        map("CDN_1", "A", "description", "C");
        BillFixture.mapStatus();
        DynamicObject kind = BusinessDataServiceHelper.newDynamicObject("dhc_billclassification");
        BillFixture.set(kind.getDynamicObjectCollection("entryentity").addNew(), "billnew", BILL);
        SaveServiceHelper.save(new DynamicObject[]{kind});
        long first = bill("R-1", "A", "2024-03-01", user, org, "差旅");
        long audited = bill("R-2", "C", "2024-03-01", user, org, "餐费");
        bill("R-3", "B", "2024-03-02", user, org, "住宿");
        bill("R-4", "B", "2024-03-03", user, org, "交通");
        // BAD shares the third day with R-4, so the failure on this one bill also loses R-4.
        long refused = bill("BAD", "B", "2024-03-03", user, org, "交通");
        // The status starts at "B". It is expected to be "C" after the run with a failing day and
        // "D" after the clean run.
        save("dhc_billdatainit", "bill", BILL, "initstatus", "B");
        // the database refuses one bill of the third day: that whole day fails
        Db.exec("alter table t_dhc_mybilllist add constraint ck_dhc_bad_billno check (fbillno <> 'BAD')");
        try {
            init();
        } finally {
            Db.exec("alter table t_dhc_mybilllist drop constraint ck_dhc_bad_billno");
        }

        Map<Long, DynamicObject> rows = myBills();
        // Three rows: R-1 and R-2 from the first day and R-3 from the second; both bills of the
        // third day are missing.
        assertEquals(3, rows.size());
        DynamicObject row = rows.get(first);
        assertEquals(List.of("R-1", org, user, user, date("2024-03-01 10:00:00"), "A", "暂存", "0", "报销:差旅_申请人张三", kind.getPkValue(), BILL, BILL),
                values(row, "billno", "company", "applicant", "creator", "createtime", "billstatus", "billstatusext", "reimbursestatus",
                        "billsubject", "billkind", "bill", "billnew"));
        assertEquals(List.of("C", "已审核", "2"), values(rows.get(audited), "billstatus", "billstatusext", "reimbursestatus"));
        // initamount is the record's billtotal of 5, saveamount counts the 3 saved bills,
        // failuretime_tag names the failing third day, and exestatus is "3".
        assertEquals(List.of(5, 3, "2024-03-03", "3"), values(record(), "initamount", "saveamount", "failuretime_tag", "exestatus"));
        assertEquals("C", initStatus());
        DynamicObject exception = QueryServiceHelper.queryOne("dhc_initexceptionrecord", "classname,methodname,argsjson,flag,stacktrace",
                new QFilter[]{new QFilter("entitynumber", "=", BILL)});
        // argsjson carries the failing day, so that day can be found and run again.
        assertEquals(List.of("BillDataInitConsumer", "onMessage", "{\"errorDate\":\"2024-03-03\"}", true),
                values(exception, "classname", "methodname", "argsjson", "flag"));
        // The constraint name is matched in upper case, as it appears in the stack trace.
        assertTrue(exception.getString("stacktrace").contains("ck_dhc_bad_billno".toUpperCase()));

        // run again once the bill is mended: every bill once, the old rows overwritten
        DynamicObject mended = BusinessDataServiceHelper.loadSingle(refused, BILL);
        BillFixture.set(mended, "billno", "R-5");
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(first, BILL);
        BillFixture.set(changed, "description", "会议");
        SaveServiceHelper.save(new DynamicObject[]{mended, changed});
        init();

        rows = myBills();
        // Five rows and no duplicates: myBills collects by billid, so a repeated billid would
        // throw.
        assertEquals(5, rows.size());
        assertEquals("报销:会议_申请人张三", rows.get(first).getString("billsubject"));
        // record() takes the newest record, which is the second run's: all 5 saved, an empty tag,
        // and exestatus "2".
        assertEquals(List.of(5, 5, "", "2"), values(record(), "initamount", "saveamount", "failuretime_tag", "exestatus"));
        assertEquals("D", initStatus());

        // a message of a day still being taken (its key in the cache) is skipped, not counted again
        DhcDistributeCache.put("cache_init_bill_and_date", SerializationUtils.toJsonString(Set.of(BILL + "_2024-03-01")));
        PublisherFactory.getBillDataInitPub().publish(new BillDataInitMessage(BILL, date("2024-03-01")));
        Threads.awaitIdle();
        DhcDistributeCache.remove("cache_init_bill_and_date");
        // The skipped message changes neither count on the newest record.
        assertEquals(List.of(5, 5), values(record(), "initamount", "saveamount"));
    }

    /** As BillDataInitListPlugin starts it: an init record, the cache entry of the days to run, then the publisher thread. */
    private static void init() {
        // billtotal becomes the record's initamount; the consumer adds to saveamount and fills
        // failuretime_tag.
        save("dhc_datainitrecord", "bill", BILL, "billtotal", 5, "createtime", new Date(), "exestatus", "1",
                "failuretime_tag", "");
        Map<String, Object> days = new HashMap<>();
        days.put("cache_bill_meta_number", BILL);
        days.put("cache_start_time", date("2024-03-01"));
        days.put("cache_finish_time", date("2024-03-03"));
        // A list with one entry holding the bill number and the start and finish days; the
        // publisher sends one message per day from start to finish inclusive.
        DhcDistributeCache.put("cache_bill_data_4_init", SerializationUtils.toJsonString(List.of(days)));
        // Acks accumulate across runs, so the count is taken before this run and compared
        // afterwards.
        int acked = Mq.acked().size();
        new MessagePublisher4Init().run();
        Threads.awaitIdle();
        // one message a day, each acked by the consumer
        assertEquals(acked + 3, Mq.acked().size());
    }

    private static Map<Long, DynamicObject> myBills() {
        List<DynamicObject> rows = QueryServiceHelper.query("dhc_mybilllist", "billid,billno,company,applicant,creator,createtime,"
                + "billstatus,billstatusext,reimbursestatus,billsubject,billkind,bill,billnew", MY_BILLS);
        // Collectors.toMap throws on a duplicate key, so two rows for the same source bill fail
        // the test here.
        return rows.stream().collect(Collectors.toMap(r -> r.getLong("billid"), r -> r));
    }

    private static DynamicObject record() {
        // Sorted by createtime descending, so index 0 is the latest run's record; if no record
        // exists, the index throws.
        return BusinessDataServiceHelper.load("dhc_datainitrecord", "initamount,saveamount,failuretime_tag,exestatus,createtime",
                new QFilter[]{new QFilter("bill", "=", BILL)}, "createtime desc")[0];
    }

    private static String initStatus() {
        return QueryServiceHelper.queryOne("dhc_billdatainit", "initstatus", new QFilter[]{new QFilter("bill", "=", BILL)})
                .getString("initstatus");
    }

    private static List<Object> values(DynamicObject o, String... keys) {
        // Returns the values in the order of the keys, so each can be compared with one List
        // literal.
        return Arrays.stream(keys).map(o::get).collect(Collectors.toList());
    }
}

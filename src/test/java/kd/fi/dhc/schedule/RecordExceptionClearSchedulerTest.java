/*
 * Checks that the scheduled exception-record clean-up removes old records and keeps recent ones.
 * Three exception records are saved for one entity number, and each record's creation time is
 * backdated by the day count held in its error message. The job then runs once, and the messages
 * of the records left are compared.
 */
package kd.fi.dhc.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Scheduler;
import kd.fi.dhc.service.InitDataExceptionService;

/**
 * J7: the clean-up task deletes the exception records older than three months.
 */
class RecordExceptionClearSchedulerTest {
    /**
     * Every load and query in this class is limited to records whose entitynumber is j7_bill, so
     * records of other entity numbers are not counted.
     */
    private static final QFilter[] RECORDS = {new QFilter("entitynumber", "=", "j7_bill")};

    @Test
    void deletesOnlyTheRecordsOlderThanThreeMonths() {
        InitDataExceptionService service = new InitDataExceptionService();
        // Each age string becomes the stored errormsg, which is later parsed as a day offset. -100
        // and -80 days lie on either side of the three-month limit named in the test, and 0 is
        // today.
        for (String age : new String[]{"-100", "-80", "0"}) {
            service.saveException("j7_bill", "BillDataInitConsumer", "onMessage", new IllegalStateException(age), age, "{}", true);
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("dhc_initexceptionrecord", "errormsg,createtime", RECORDS);
        for (DynamicObject record : records) {
            Calendar c = Calendar.getInstance();
            // Example: errormsg "-100" moves createtime to 100 days before now, so the ages come
            // from here rather than from when saveException ran.
            c.add(Calendar.DATE, Integer.parseInt(record.getString("errormsg")));
            record.set("createtime", c.getTime());
        }
        // The backdated times reach the store only on this save; without it the job would see
        // three records created just now.
        SaveServiceHelper.save(records);

        Scheduler.run("dhc_recordexceptionclear");

        // Sorting by errormsg as text puts "-80" before "0" because '-' sorts before '0', which
        // makes the expected list order fixed.
        List<String> left = QueryServiceHelper.query("dhc_initexceptionrecord", "errormsg", RECORDS, "errormsg").stream()
                .map(r -> r.getString("errormsg")).collect(Collectors.toList());
        assertEquals(List.of("-80", "0"), left);
    }
}

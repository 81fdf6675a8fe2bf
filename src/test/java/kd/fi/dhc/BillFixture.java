package kd.fi.dhc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;

/**
 * Test data around the sample business bill er_dailyreimbursebill: source bills, its mapping into my bills, clean-up.
 */
public final class BillFixture {
    /**
     * The sample business bill that every fixture method creates, maps and clears.
     */
    public static final String BILL = "er_dailyreimbursebill";
    /** Reimburse status JSON as ReimburseStatusMappingPlugin saves it: reimburse code -> "status_name,...". */
    public static final String REIMBURSE_JSON = "{\"0\":\"A_暂存\",\"1\":\"B_已提交\",\"2\":\"C_已审核\"}";

    private BillFixture() {
    }

    /** Saves a new object with these field values (key, value, key, value ...); the saved object. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, keyValues);
        // Saving sets the primary key on the object, which callers read with getPkValue.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static void set(DynamicObject o, Object... keyValues) {
        // Arguments come in key-value pairs. An odd count fails at the last key with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /** A source bill, created on that day by (and for) that user. */
    public static long bill(String billNo, String status, String day, Object user, Object org, String description) {
        return bill(billNo, status, day, user, user, org, description);
    }

    /** A source bill, created on that day by the creator for the applier. */
    public static long bill(String billNo, String status, String day, Object applier, Object creator, Object org,
            String description) {
        // Each source bill is created at 10:00:00 on the given day with amount 100. For example,
        // "2024-05-01" gives 2024-05-01 10:00:00.
        return (Long) save(BILL, "billno", billNo, "billstatus", status, "createtime", date(day + " 10:00:00"),
                "applier", applier, "creator", creator, "company", org, "amount", 100, "description", description).getPkValue();
    }

    /** Has these source bills synchronised into my bills, as the product does (DataSynchronizationExecutor). */
    public static void sync(Object... billIds) {
        // LinkedHashSet drops duplicate ids and keeps the given order.
        new DataSynchronizationExecutor(BILL, new LinkedHashSet<>(Arrays.asList(billIds)), DataSynTypeEnum.SYN_DATA).execute();
    }

    /** A source bill and its row in my bills; the row's id. */
    public static Object myBill(String billNo, String status) {
        // The source bill has no applier, creator or org and an empty description. Its row in my
        // bills is saved directly, not through the sync.
        long billId = bill(billNo, status, "2024-05-01", null, null, "");
        return save("dhc_mybilllist", "billid", billId, "billnew", BILL, "billno", billNo, "billstatus", status).getPkValue();
    }

    /** One per-bill mapping row (tag 0) of er_dailyreimbursebill. */
    public static void map(String number, String mappingType, String mappingNumber, String cusAttribute) {
        // Tag 0 with billnumber ties the row to the sample bill, and clear() deletes rows by that
        // billnumber.
        save("dhc_billmapping", "number", number, "name", number, "mappingtype", mappingType, "mappingnumber", mappingNumber,
                "cusattribute", cusAttribute, "tag", "0", "billnumber", BILL, "enable", "1");
    }

    /** The status mapping the status sync needs: status field and reimburse status JSON. */
    public static void mapStatus() {
        map("billstatus", "A", "billstatus", "D");
        // The reimburse status row carries the status JSON itself as its mapping number.
        map("reimbursestatus", "D", REIMBURSE_JSON, "D");
    }

    /** The columns my bills shows (number, applicant, company, creation time) and the status mapping. */
    public static void mapColumns() {
        map("billno", "A", "billno", "D");
        map("applicant", "A", "applier", "D");
        map("company", "A", "company.name", "D");
        map("createtime", "A", "createtime", "D");
        mapStatus();
    }

    /** Removes the sample bills and what the dhc tables hold about them. */
    public static void clear() {
        // No filter: the sample bills go whichever test saved them.
        QFilter[] all = null;
        DeleteServiceHelper.delete(BILL, all);
        DeleteServiceHelper.delete("dhc_mybilllist", new QFilter[]{new QFilter("billnew", "=", BILL)});
        DeleteServiceHelper.delete("dhc_billmapping", new QFilter[]{new QFilter("billnumber", "=", BILL)});
        // Classifications are matched through their entry rows, so any classification listing the
        // sample bill is deleted.
        DeleteServiceHelper.delete("dhc_billclassification", new QFilter[]{new QFilter("entryentity.billnew", "=", BILL)});
        DeleteServiceHelper.delete("dhc_billdatainit", new QFilter[]{new QFilter("bill", "=", BILL)});
        DeleteServiceHelper.delete("dhc_datainitrecord", new QFilter[]{new QFilter("bill", "=", BILL)});
    }

    public static Date date(String text) {
        try {
            // Text longer than 10 characters is read as date and time, e.g. "2024-05-01 10:00:00".
            // Exactly "2024-05-01" is read as midnight, in the default time zone.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Wraps the checked ParseException so fixture calls need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}

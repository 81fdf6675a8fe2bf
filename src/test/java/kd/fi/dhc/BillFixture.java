package kd.fi.dhc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data around the sample business bill er_dailyreimbursebill: source bills, its mapping into my bills, clean-up.
 */
public final class BillFixture {
    public static final String BILL = "er_dailyreimbursebill";
    /** Reimburse status JSON as ReimburseStatusMappingPlugin saves it: reimburse code -> "status_name,...". */
    public static final String REIMBURSE_JSON = "{\"0\":\"A_暂存\",\"1\":\"B_已提交\",\"2\":\"C_已审核\"}";

    private BillFixture() {
    }

    /** Saves a new object with these field values (key, value, key, value ...); the saved object. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, keyValues);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static void set(DynamicObject o, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /** A source bill, created on that day by (and for) that user. */
    public static long bill(String billNo, String status, String day, Object user, Object org, String description) {
        return (Long) save(BILL, "billno", billNo, "billstatus", status, "createtime", date(day + " 10:00:00"),
                "applier", user, "creator", user, "company", org, "amount", 100, "description", description).getPkValue();
    }

    /** One per-bill mapping row (tag 0) of er_dailyreimbursebill. */
    public static void map(String number, String mappingType, String mappingNumber, String cusAttribute) {
        save("dhc_billmapping", "number", number, "name", number, "mappingtype", mappingType, "mappingnumber", mappingNumber,
                "cusattribute", cusAttribute, "tag", "0", "billnumber", BILL, "enable", "1");
    }

    /** The status mapping the status sync needs: status field and reimburse status JSON. */
    public static void mapStatus() {
        map("billstatus", "A", "billstatus", "D");
        map("reimbursestatus", "D", REIMBURSE_JSON, "D");
    }

    /** Removes the sample bills and what the dhc tables hold about them. */
    public static void clear() {
        QFilter[] all = null;
        DeleteServiceHelper.delete(BILL, all);
        DeleteServiceHelper.delete("dhc_mybilllist", new QFilter[]{new QFilter("billnew", "=", BILL)});
        DeleteServiceHelper.delete("dhc_billmapping", new QFilter[]{new QFilter("billnumber", "=", BILL)});
        DeleteServiceHelper.delete("dhc_billclassification", new QFilter[]{new QFilter("entryentity.billnew", "=", BILL)});
        DeleteServiceHelper.delete("dhc_billdatainit", new QFilter[]{new QFilter("bill", "=", BILL)});
        DeleteServiceHelper.delete("dhc_datainitrecord", new QFilter[]{new QFilter("bill", "=", BILL)});
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

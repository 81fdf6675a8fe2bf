package kd.fi.dhc.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Threads;

/**
 * The host's part of one run, through the stand-in (stubs/): the admin's data for a bill type of another app
 * (差旅报销单 er_tripreimbursebill: accessed bill, field mapping, subject), a few bills of it; then a user initialises
 * them into my bills (data-init list, btn_execute, Yes) and opens the my-bills report over the last two days.
 * Everything printed is computed by the project's code: the init pipeline and the report plug-ins.
 */
public final class MyBillsExample {
    private static final String BILL = "er_tripreimbursebill";
    private static final String BILL_NAME = "差旅报销单";
    /** Reimburse status (0 待报账, 1 报账中, 2 报账完成) -> bill statuses, as the reimburse status mapping saves it. */
    private static final String REIMBURSE = "{\"0\":\"A_暂存\",\"1\":\"B_已提交,C_审核中,E_审核通过\",\"2\":\"G_已付款\"}";

    private MyBillsExample() {
    }

    public static void main(String[] args) {
        Logger.getLogger("").setLevel(Level.WARNING);
        Object me = save("bos_user", "number", "zhangsan", "name", "张三");
        Object colleague = save("bos_user", "number", "lisi", "name", "李四");
        Object org = save("bos_org", "number", "1001", "name", "华南公司");
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币");
        LocalDate today = LocalDate.now();
        bill("CLBX-0001", "A", today.minusDays(1).atTime(9, 30), me, org, cny, "北京客户拜访", "1280.50");
        bill("CLBX-0002", "E", today.minusDays(1).atTime(15, 0), me, org, cny, "上海年度培训", "3460.00");
        bill("CLBX-0003", "G", today.atStartOfDay().plusMinutes(1), me, org, cny, "广州展会", "980.00");
        bill("CLBX-0004", "B", today.atStartOfDay().plusMinutes(2), colleague, org, cny, "深圳项目驻场", "2100.00");

        // the admin: accessed bill, subject and field mapping (column list rows and this bill's rows)
        Object accessed = save("dhc_billaccessed", "number", BILL, "name", BILL_NAME, "accessedbill", BILL,
                "accessedbillnew", BILL, "isvisible", "1");
        DynamicObject subject = BusinessDataServiceHelper.newDynamicObject("dhc_billsubject");
        set(subject, "billnumber", BILL, "billname", BILL_NAME, "remark", "出差：{出差事由}_申请人：{申请人.名称}");
        set(subject.getDynamicObjectCollection("entryentity").addNew(), "pretext", "出差：", "rulefieldid", "出差事由",
                "mark", "tripreason");
        set(subject.getDynamicObjectCollection("entryentity").addNew(), "pretext", "申请人：", "rulefieldid", "申请人.名称",
                "mark", "applier.name");
        SaveServiceHelper.save(new DynamicObject[]{subject});
        String[][] mapping = {
            {"billno", "单据编号", "A", "billno", "单据编号"},
            {"billsubject", "单据主题", "C", subject.getPkValue().toString(), "出差：{出差事由}_申请人：{申请人.名称}"},
            {"amount", "金额", "A", "amount", "金额"},
            {"currency", "币别", "A", "currency.name", "币别.名称"},
            {"billstatus", "单据状态", "A", "billstatus", "单据状态"},
            {"reimbursestatus", "报账状态", "D", REIMBURSE, "报账状态"},
            {"applicant", "申请人", "A", "applier.name", "申请人.名称"},
            {"company", "公司", "A", "company.name", "公司.名称"},
            {"createtime", "创建时间", "A", "createtime", "创建时间"}};
        for (int i = 0; i < mapping.length; i++) {
            String[] m = mapping[i];
            save("dhc_billmapping", "number", m[0], "name", m[1], "mappingtype", m[2], "cusattribute", "D", "tag", "1",
                    "sequence", i + 1, "enable", "1");
            save("dhc_billmapping", "number", m[0], "name", m[1], "mappingtype", m[2], "mappingnumber", m[3],
                    "mappingname", m[4], "cusattribute", "D", "tag", "0", "sequence", i + 1, "bill", accessed,
                    "billnumber", BILL, "billname", BILL_NAME, "enable", "1");
        }
        Object initRow = save("dhc_billdatainit", "bill", BILL, "initstatus", "A");

        // the user: initialise the bill type from the data-init list, wait for the MQ consumer
        Host.login((Long) me);
        Host init = Host.open("dhc_billdatainit_list", new HashMap<>());
        init.selectRows("billlistap", initRow).itemClick("toolbarap", "btn_execute");
        System.out.println("确认: " + init.confirm());
        init.answerConfirm(MessageBoxResult.Yes);
        Threads.awaitIdle();
        System.out.println("提示: " + String.join(" / ", init.shown()));
        init.rows("billlistap").forEach(r -> System.out.println("初始化状态: " + r.get("bill.name") + " " + r.get("initstatus")));

        // the my-bills report of the user over yesterday and today
        Host report = Host.open("dhc_mybillrpt", new HashMap<>())
                .filterItem("createtime", ">=", day(today.minusDays(1))).filterItem("createtime", "<", day(today.plusDays(1)))
                .refresh();
        System.out.println("我的报账 (张三, " + today.minusDays(1) + " .. " + today + "):");
        System.out.println("单据编号 | 单据主题 | 单据状态 | 报账状态(0 待报账/1 报账中/2 报账完成)");
        report.rows("reportlistap").forEach(r -> System.out.println(String.join(" | ", String.valueOf(r.get("billnoshow")),
                String.valueOf(r.get("billsubject")), String.valueOf(r.get("billstatus")), String.valueOf(r.get("reimstashow")))));
    }

    private static void bill(String no, String status, LocalDateTime time, Object user, Object org, Object currency,
                             String reason, String amount) {
        save(BILL, "billno", no, "billstatus", status, "createtime", Date.from(time.atZone(ZoneId.systemDefault()).toInstant()),
                "applier", user, "creator", user, "company", org, "currency", currency, "tripreason", reason,
                "amount", new BigDecimal(amount));
    }

    private static Date day(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Object save(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, keyValues);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getPkValue();
    }

    private static void set(DynamicObject o, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
    }
}

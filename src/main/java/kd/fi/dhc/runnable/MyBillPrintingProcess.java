/*
 * Runs a batch print of my-bill list rows as a background task and reports its state through a
 * distributed cache keyed by task id. The worker loads the selected rows, gets one print setting
 * per form and a template per bill, then groups bills by form and template and asks the print
 * helper for one preview URL per group. Progress (20, then 50), an interruption flag, the bills
 * lacking templates and the final URL set each go into their own cache field. The static getters
 * read those fields back using the same task id.
 */
package kd.fi.dhc.runnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.helper.BillPrintServiceHelper;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintTplInfo;

/**
 * 批量报账单据打印线程工作类
 *
 */
public class MyBillPrintingProcess implements Runnable {

    private static final Log log = LogFactory.getLog(MyBillPrintingProcess.class);

    /**
     * Shared by all instances; every key is namespaced by buildCacheType, so concurrent tasks keep
     * separate fields.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    private String taskId;

    private List<Object> pkIds;

    /**
     * view receives tip notifications and is passed to preview URL generation, while thisview is
     * passed to template lookup.
     */
    private IFormView view;

    private IFormView thisview;

    public MyBillPrintingProcess(String taskId, List<Object> pkIds, IFormView view, IFormView thisview) {
        this.taskId = taskId;
        this.pkIds = pkIds;
        this.view = view;
        this.thisview = thisview;
    }

    public MyBillPrintingProcess() {
    }

    @Override
    public void run() {
        // Any exception is caught, logged and reported by setting the task's interruption flag;
        // nothing is rethrown.
        try {
            doExecute();
        } catch (Exception e) {
            setInterruption(this.taskId, true);
            log.error("print more bill error :" + e.getMessage(), e);
        }
    }

    private void doExecute() {

        log.info("print begin taskId = " + this.taskId);

        QFilter qFilter = new QFilter("id", "in", this.pkIds);
        String selectProperties = EntityField.buildSelectField("id", "billno", "billid", "bill.number", "billnew.id");

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("dhc_mybilllist", selectProperties, new QFilter[]{qFilter});
        // When no rows load, a tip is shown and the task is flagged as interrupted without any
        // progress being written.
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            this.view.showTipNotification(ResManager.loadKDString("单据信息不存在。",
                    "MyBillListPlugin_1", "fi-dhc-formplugin", new Object[0]));
            setInterruption(this.taskId, true);
            return;
        }

        // 打印相关信息初始化
        // 将单据按报账单分组
        Map<String, List<DynamicObject>> groupByFormIdBills =
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getString("billnew.id")));
        // Grouping by billnew.id yields the set of form ids, so print settings are fetched once
        // per form.
        Set<String> formIds = groupByFormIdBills.keySet();
        // 以单据Id分组
        Map<Long, List<DynamicObject>> billsByBillId = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("billid")));
        // The full set of bill ids is passed to every template lookup along with the current bill.
        Set<Long> billIds = billsByBillId.keySet();
        // 获取打印设置
        Map<String, PrintSettingInfo> printSettingInfoMap = BillPrintServiceHelper.getAllTplSettingInfo(formIds);

        // 进度 20%
        setProgress(this.taskId, 20);

        // 逐张单据获取模板
        List<String> noTplIds = new ArrayList<>(8);
        Map<Long, List<PrintTplInfo>> allBillTplInfo = new HashMap<>(16);
        for (DynamicObject dy : dynamicObjects) {
            String formId = dy.getString("billnew.id");
            long billId = dy.getLong("billid");
            String billNo = dy.getString("billno");
            List<PrintTplInfo> tpl = BillPrintServiceHelper.getTpl(this.thisview, formId, billId, billIds, false); // 调用打印引擎获取模板
            // A bill without a template is recorded by its number. The loop still checks every
            // bill, so all missing ones are reported together.
            if (CollectionUtils.isEmpty(tpl)) {
                noTplIds.add(String.format(ResManager.loadKDString("%s：打印模板不存在。",
                        "MyBillPrintingProcess_0", "fi-dhc-formplugin", new Object[0]), billNo));
            } else {
                allBillTplInfo.put(billId, tpl);
            }
        }

        // One missing template stops the whole batch. The notpl list is cached and progress stays
        // at 20, but the interruption flag is not set and no URLs are written.
        if (!CollectionUtils.isEmpty(noTplIds)) {
            // 设置未打印单据及原因
            setNoTpl(this.taskId, noTplIds);
            return;
        }

        // 进度 50%
        setProgress(this.taskId, 50);

        //获取pdf列表
        Set<String> pdfURLs = new HashSet<>(8);
        Set<Map.Entry<String, List<DynamicObject>>> entries = groupByFormIdBills.entrySet();

        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            String formId = entry.getKey();
            PrintSettingInfo printSettingInfo = printSettingInfoMap.get(formId);
            List<DynamicObject> value = entry.getValue();
            List<PrintTplInfo> tplInfos = new ArrayList<>(value.size());
            for (DynamicObject dy : value) {
                Object billId = dy.get("billid");
                // Every bill has an entry here because missing templates returned earlier. Only
                // the first template found for each bill is used.
                List<PrintTplInfo> printTplInfos = allBillTplInfo.get((Long) billId);
                PrintTplInfo tplInfo = printTplInfos.get(0);
                tplInfos.add(tplInfo);
            }
            // tplMap keeps the template infos per template id so a representative can be passed
            // for each group.
            Map<String, List<PrintTplInfo>> tplMap = tplInfos.stream().collect(Collectors.groupingBy(PrintTplInfo::getTplId));

            // 单据按模板分组
            Map<String, List<Object>> billIdsByTplId = tplInfos.stream().collect(Collectors.groupingBy(PrintTplInfo::getTplId, Collectors.mapping(PrintTplInfo::getBillId, Collectors.toList())));

            for (Map.Entry<String, List<Object>> tplEntry : billIdsByTplId.entrySet()) {
                // 转为pdf
                String pdfURL = BillPrintServiceHelper.getPrintPreviewURL(printSettingInfo, tplMap.get(tplEntry.getKey()).get(0), formId, billIdsByTplId.get(tplEntry.getKey()), this.view);
                // URLs are collected in a set, so identical URLs are stored once.
                pdfURLs.add(pdfURL);
            }
        }
        // Writing the URLs is the last step of a successful run; progress is not raised past 50
        // here.
        setPDFURL(this.taskId, pdfURLs);
    }

    public static Set<String> getPDFURL(String taskId) {
        // Returns null rather than an empty set when no URLs have been written yet, for example
        // while still running or after a missing-template stop.
        String pdfUrlsStr = (String) CACHE.get(buildCacheType(taskId), "pdfUrls");
        if (StringUtils.isBlank(pdfUrlsStr)) {
            return null;
        }
        return (Set<String>) SerializationUtils.fromJsonString(pdfUrlsStr, Set.class);
    }

    public static void setPDFURL(String taskId, Set<String> pdfURLs) {
        CACHE.put(buildCacheType(taskId), "pdfUrls", SerializationUtils.toJsonString(pdfURLs));
    }

    public static int getProgress(String taskId) {
        String progress = (String) CACHE.get(buildCacheType(taskId), "progress");
        // Progress is stored as a string, and 0 is returned until the first write.
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(String taskId, int progress) {
        CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
    }

    public static boolean isInterruption(String taskId) {
        String interruption = (String) CACHE.get(buildCacheType(taskId), "interruption");
        // Any stored value other than a case-insensitive "true" reads as false, as does a missing
        // one.
        return !StringUtils.isBlank(interruption) && Boolean.parseBoolean(interruption);
    }

    public static void setInterruption(String taskId, boolean interruption) {
        CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
    }

    public static List<String> getNoTpl(String taskId) {
        String notpl = (String) CACHE.get(buildCacheType(taskId), "notpl");
        if (StringUtils.isBlank(notpl)) {
            // null, not an empty list, means no missing templates have been recorded for this
            // task.
            return null;
        }
        return (List<String>) SerializationUtils.fromJsonString(notpl, List.class);
    }

    public static void setNoTpl(String taskId, List<String> noTplIds) {
        CACHE.put(buildCacheType(taskId), "notpl", SerializationUtils.toJsonString(noTplIds));
    }

    /**
     * For task id "t1" this gives "MyBillPrintingProcess_t1", under which pdfUrls, progress,
     * interruption and notpl are separate keys.
     */
    private static String buildCacheType(String taskId) {
        return "MyBillPrintingProcess_" + taskId;
    }
}

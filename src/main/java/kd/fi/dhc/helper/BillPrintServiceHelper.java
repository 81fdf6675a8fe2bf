/*
 * Supports printing from my bills: reads the current user's print settings, picks a template per
 * bill, and produces preview URLs, template combos and result messages. getTpl is the main path:
 * getTplSettingInfo loads the user's setting for one form, isMatch tests each enabled conditional
 * row against the bill with an exists query, and the first match or else the default template id
 * is turned into a template number. Template lists are cached per page under a caller-given prefix
 * plus form id, and the preview and message helpers act on a parent view.
 */
package kd.fi.dhc.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo.FilterTpl;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintTplInfo;

/**
 * 我的报账打印：打印设置（dhc_mybillpsmapping，按用户、按单据）、打印模板、打印预览
 */
public class BillPrintServiceHelper {
    private static final Log log = LogFactory.getLog(BillPrintServiceHelper.class);

    /**
     * 当前用户的打印设置
     *
     * @param formIds 单据标识
     * @return 单据标识 -> 打印设置，未设置的单据不在其中
     */
    public static Map<String, PrintSettingInfo> getAllTplSettingInfo(Set<String> formIds) {
        QFilter filter = new QFilter("billno", "in", formIds);
        // Settings are per user: only rows created by the current user are read.
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        // Entry fields get aliases so each query row can be read as billtype, enable,
        // filtertemplateid and filtercondition.
        String fields = EntityField.buildSelectField("billno", "defaulttemplate", "entryentity.billtype billtype",
                "entryentity.enable enable", "entryentity.filtertemplateid filtertemplateid", "entryentity.filtercondition filtercondition");
        Map<String, PrintSettingInfo> settings = new HashMap<>(formIds.size());
        // 按分录展开、按行号排序，每行一条按条件设置
        for (DynamicObject row : QueryServiceHelper.query("dhc_mybillpsmapping", fields, filter.toArray(), "entryentity.seq")) {
            // The query returns one row per entry, so the setting is created once per billno from
            // its first row and later rows only add conditional entries.
            PrintSettingInfo setting = settings.computeIfAbsent(row.getString("billno"),
                    k -> new PrintSettingInfo(row.getString("defaulttemplate")));
            // Disabled rows and rows without a template id are skipped; the rest keep the entry
            // seq order of the query.
            if (row.getBoolean("enable") && StringUtils.isNotBlank(row.get("filtertemplateid"))) {
                setting.getFilterTpls().add(new FilterTpl(row.getLong("billtype"), row.getString("filtertemplateid"),
                        row.getString("filtercondition")));
            }
        }
        return settings;
    }

    /**
     * 当前用户某单据的打印设置，未设置时为 null
     */
    public static PrintSettingInfo getTplSettingInfo(String formId) {
        // Single-form form of the batch lookup; no setting gives null.
        return getAllTplSettingInfo(Collections.singleton(formId)).get(formId);
    }

    /**
     * 取单据的打印模板：先按条件设置行（启用的行，按行号，单据类型与过滤条件都满足），否则用默认模板
     *
     * @param view       当前页面
     * @param formId     单据标识
     * @param billId     单据id
     * @param allBillIds 本次打印的所有单据id
     * @param selectTpl  无模板时是否弹出选择模板（未用）
     * @return 模板信息，未设置或模板不存在时为空
     */
    public static List<PrintTplInfo> getTpl(IFormView view, String formId, long billId, Set<Long> allBillIds, boolean selectTpl) {
        PrintSettingInfo setting = getTplSettingInfo(formId);
        // No setting at all means no template, returned as an empty list rather than null.
        if (setting == null) {
            return Collections.emptyList();
        }
        // Rows are tested lazily in order, one exists query each, and the first match wins; with
        // no match the default template id is used, which may be blank.
        String tplId = setting.getFilterTpls().stream().filter(tpl -> isMatch(formId, billId, tpl))
                .map(FilterTpl::getTplId).findFirst().orElse(setting.getDefaultTplId());
        String tplNum = getTplNumById(tplId);
        // A blank template id or a template with no number also ends with an empty list.
        if (StringUtils.isBlank(tplNum)) {
            return Collections.emptyList();
        }
        PrintTplInfo tplInfo = new PrintTplInfo(tplId, tplNum, BosPrintServiceHelper.isNewTpl(tplNum));
        tplInfo.setBillId(billId);
        return Collections.singletonList(tplInfo);
    }

    /**
     * 单据是否满足按条件设置行：单据类型相同，且满足过滤条件
     * 过滤条件为 {"filterRow":[{"fieldName":"billstatus","compareType":"=","value":"C"}, ...]}，各行为"且"
     */
    private static boolean isMatch(String formId, long billId, FilterTpl tpl) {
        // The filter always starts from the bill id, so exists answers for this one bill only.
        QFilter filter = new QFilter("id", "=", billId);
        // Bill type 0 means the row applies to any type.
        if (tpl.getBillTypeId() != 0L) {
            filter.and("billtype", "=", tpl.getBillTypeId());
        }
        if (StringUtils.isNotBlank(tpl.getCondition())) {
            // Each filterRow entry adds an and-condition; {fieldName billstatus, compareType =,
            // value C} requires billstatus = C.
            for (Object row : JSON.parseObject(tpl.getCondition()).getJSONArray("filterRow")) {
                JSONObject item = (JSONObject) row;
                filter.and(item.getString("fieldName"), item.getString("compareType"), item.get("value"));
            }
        }
        return QueryServiceHelper.exists(formId, filter.toArray());
    }

    /**
     * 模板id -> 模板编码，模板不存在时为 null
     */
    public static String getTplNumById(String templateId) {
        // A blank id returns null without calling the print service.
        return StringUtils.isBlank(templateId) ? null : BosPrintServiceHelper.getTplNumber(templateId);
    }

    /**
     * 用模板打印单据，转为预览文件
     *
     * @return 预览地址，失败时为空串
     */
    public static String getPrintPreviewURL(PrintSettingInfo setting, PrintTplInfo tpl, String formId, List<Object> billIds, IFormView view) {
        try {
            // Any exception is logged and turned into an empty string, so callers test for empty
            // instead of catching.
            return BosPrintServiceHelper.getPreviewUrl(tpl.getTplId(), formId, billIds);
        } catch (Exception e) {
            log.error("print preview error: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * 单据的打印模板（模板id -> 名称），缓存在页面缓存 cacheKeyPrefix + formId 下
     */
    public static Map<String, String> getCacheTemplates(IFormView view, String cacheKeyPrefix, String formId) {
        IPageCache pageCache = view.getPageCache();
        String cacheKey = cacheKeyPrefix + formId;
        String cache = pageCache.get(cacheKey);
        // A non-blank cached JSON string is read back as a LinkedHashMap; otherwise templates are
        // fetched from the print service and cached for later calls on this page.
        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, LinkedHashMap.class);
        }
        Map<String, String> templates = BosPrintServiceHelper.getTemplates(formId);
        pageCache.put(cacheKey, SerializationUtils.toJsonString(templates));
        return templates;
    }

    /**
     * 模板下拉框：值为模板id，显示模板名称
     */
    public static void initDefaultCombo(IFormView view, String comboKey, Map<String, String> templates) {
        // Items follow the map's iteration order; the combo's previous items are replaced.
        List<ComboItem> items = new ArrayList<>(templates.size());
        templates.forEach((id, name) -> {
            ComboItem item = new ComboItem();
            item.setValue(id);
            item.setCaption(new LocaleString(name));
            items.add(item);
        });
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }

    /**
     * 在父页面打开预览文件
     */
    public static void openForm(IFormView view, IFormView parentView, String pdfURL) {
        // The URL is opened on the parent view, and sendFormAction pushes the parent's queued
        // action out through this view.
        parentView.openUrl(pdfURL);
        view.sendFormAction(parentView);
    }

    /**
     * 在父页面提示无打印模板的单据
     */
    public static void showPrintResult(List<String> noTplMessages, IFormView view, IFormView parentView) {
        // Bill messages are joined with newlines as the error detail, shown on the parent view.
        parentView.showErrMessage(ResManager.loadKDString("下列单据打印模板不存在，请先在我的打印设置中设置打印模板。",
                "BillPrintServiceHelper_0", "fi-dhc-formplugin"), String.join("\n", noTplMessages));
        view.sendFormAction(parentView);
    }
}

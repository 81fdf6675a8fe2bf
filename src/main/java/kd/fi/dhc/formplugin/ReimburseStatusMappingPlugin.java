/*
 * Edits a mapping from each reimburse status (one entry row per ReimburseStatusEnum value) to a
 * set of bill statuses, then returns it to the parent form. When new data is created, the parent's
 * "mappingNumber" JSON (reimburse status key to a "key_name,key_name" string) is parsed into a
 * nested map. That map is cached twice, as a working copy and as an initial copy, and each row
 * shows its bill status names joined by commas. The bill status field's button opens a non-modal
 * picker, whose close callback writes the chosen statuses into the working copy for the current
 * row. The OK button validates the working copy and serializes it back to the parent; any other
 * close compares the two cached copies and asks for confirmation if they differ.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.dhc.enums.ReimburseStatusEnum;

/**
 * 功能：报账状态映射 表单插件
 */
public class ReimburseStatusMappingPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {
    private final static String billStatusFormKey = "dhc_billmappingstatus";
    private final static String billStatusKey = "billstatus";
    private final static String billTypeKey = "billtype";
    private final static String entryEntityKey = "entryentity";
    private final static String reimburseStatusKeyKey = "reimbursestatuskey";
    private final static String reimburseStatusNameKey = "reimbursestatusname";
    private final static String billStatusFormClose = "billStatusFormClose";
    private final static String otherMappedBillStatus = "otherMappedBillStatus";
    private final static String currentMappedBillStatus = "currentMappedBillStatus";
    private final static String paramNumberKey = "paramNumber";
    private final static String btnOkKey = "btnok";
    /**
     * Set from the picker's returned "isUpdateMapped" flag; the current row is rewritten only when
     * it is true.
     */
    private boolean isUpdateMapped = false;
    /**
     * Cleared just before each close this plugin starts itself (after OK or a confirmed exit), so
     * that beforeClosed does not prompt a second time.
     */
    private boolean isShowConfirm = true;
    /**
     * Each method reassigns this from the page cache before using it, so the cached JSON, not this
     * field, is the state that carries over between events.
     */
    private Map<String, Map<String, String>> allMappedBillStatusMap;
    /**
     * Working copy of the mapping, updated after each picker round.
     */
    private final static String CACHEKEY_STATUSMAP = "cache_map";
    /**
     * Snapshot taken when the data was first loaded, used only to detect unsaved changes.
     */
    private final static String CACHEKEY_STATUS_INTI_MAP = "cache_init_map";

    @Override
    public void initialize() {
        // The field's button click and the OK button both route to click(), which tells them apart
        // by control key.
        TextEdit textEdit = (TextEdit) this.getView().getControl(billStatusKey);
        textEdit.addButtonClickListener(this);

        Button btn = (Button) this.getView().getControl(btnOkKey);
        btn.addClickListener(this);

        setColEditorProp();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        IDataModel dataModel = this.getModel();
        String mappingNumber = (String) param.getCustomParam("mappingNumber");
        allMappedBillStatusMap = getAllMappedBillStatus(mappingNumber);

        ReimburseStatusEnum[] reimburseStatus = ReimburseStatusEnum.values();
        this.getModel().batchCreateNewEntryRow(entryEntityKey, reimburseStatus.length - 1);
        for (int i = 0; i < reimburseStatus.length; i++) {
            int reimburseStatusKey = reimburseStatus[i].getValue();
            String reimburseStatuName = reimburseStatus[i].getName();
            dataModel.setValue(reimburseStatusKeyKey, reimburseStatusKey, i);
            dataModel.setValue(reimburseStatusNameKey, reimburseStatuName, i);

            if (allMappedBillStatusMap != null && allMappedBillStatusMap.size() > 0) {
                // JSON map keys are strings, so the enum's int value is turned into text for the
                // lookup, e.g. 2 becomes "2".
                Map<String, String> billStatus = allMappedBillStatusMap.get(reimburseStatusKey + "");
                if (billStatus != null) {
                    StringBuilder statusNameBd = new StringBuilder();
                    // Joins the names and drops the trailing comma, e.g.
                    // {"A":"Saved","B":"Audited"} displays as "Saved,Audited", in the map's
                    // iteration order.
                    billStatus.forEach((statusKey, statsName) -> statusNameBd.append(statsName).append(','));
                    statusNameBd.deleteCharAt(statusNameBd.length() - 1);
                    dataModel.setValue(billStatusKey, statusNameBd.toString(), i);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        FormShowParameter param = this.getView().getFormShowParameter();
        String billType = (String) param.getCustomParam("entryNumber");
        String paramNumber = (String) param.getCustomParam(paramNumberKey);
        // Both actions need the bill type, so the click does nothing when the parent did not pass
        // entryNumber or paramNumber.
        if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(paramNumber)) {
            return;
        }
        switch (clickKey) {
            case billStatusKey:
                openBillMappingStatusForm(billType, paramNumber);
                break;
            case btnOkKey:
                saveMappingStatus(billType);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Only the picker's callback id is handled; a picker closed without return data leaves
        // everything unchanged.
        if (returnData != null && billStatusFormClose.equals(actionId)) {
            Map<String, String> returnDataMap = (Map<String, String>) returnData;
            // Kept in the page cache so saveMappingStatus can check it later.
            this.getPageCache().put("isWholeMapped", returnDataMap.get("isWholeMapped"));
            isUpdateMapped = Boolean.parseBoolean(returnDataMap.get("isUpdateMapped"));
            // The two flags are removed so that only statusKey to statusName pairs remain to be
            // stored for the row.
            returnDataMap.remove("isWholeMapped");
            returnDataMap.remove("isUpdateMapped");

            if (isUpdateMapped) {
                setBillStatusAndMappedStatus(returnDataMap);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // compareBillStatusUpdated returns true when nothing changed, so the prompt appears only
        // for edited data; the close is cancelled here and is redone by confirmCallBack if the
        // user answers Yes.
        if (isShowConfirm && !compareBillStatusUpdated()) {
            ConfirmCallBackListener exitConfirm = new ConfirmCallBackListener("exit");
            this.getView().showConfirm(ResManager.loadKDString("退出后将丢失修改，请确认是否退出。", "ReimburseStatusMappingPlugin_2", "fi-dhc-formplugin"), MessageBoxOptions.YesNo, exitConfirm);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if ("exit".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            // Turned off first so that the close() below passes through beforeClosed without
            // prompting again.
            isShowConfirm = false;
            this.getView().close();
        }
    }

    /**
     * Turns {"1":"A_Saved,B_Audited"} into {"1":{"A":"Saved","B":"Audited"}} by splitting on
     * commas and then on underscores. Empty input returns an empty map without touching the cache.
     */
    private Map<String, Map<String, String>> getAllMappedBillStatus(String allMappedStatus) {
        if (StringUtils.isEmpty(allMappedStatus)) {
            return new HashMap<>(16);
        }
        Map<String, String> mappedBillStatus = (Map<String, String>) SerializationUtils.fromJsonString(allMappedStatus, Map.class);
        //重装数据
        Map<String, Map<String, String>> allMappedBillStatus = new HashMap<>(16);
        for (Map.Entry<String, String> entry : mappedBillStatus.entrySet()) {
            Map<String, String> status = new HashMap<>(16);
            Arrays.asList(entry.getValue().split(",")).forEach(val -> {
                String[] keyAndValue = val.split("_");
                status.put(keyAndValue[0], keyAndValue[1]);
            });
            allMappedBillStatus.put(entry.getKey(), status);
        }

        // Both cache entries get the same JSON, so the form counts as unchanged until a picker
        // result is stored.
        this.getPageCache().put(CACHEKEY_STATUSMAP, SerializationUtils.toJsonString(allMappedBillStatus));
        this.getPageCache().put(CACHEKEY_STATUS_INTI_MAP, SerializationUtils.toJsonString(allMappedBillStatus));
        return allMappedBillStatus;
    }

    private void saveMappingStatus(String billType) {
        String allMapped = this.getPageCache().get("isWholeMapped");
        // Only an explicit "false" from the picker blocks saving; if the picker was never used,
        // the flag is absent and the check is skipped.
        if (allMapped != null && !Boolean.parseBoolean(allMapped)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据状态未完全映射。", "ReimburseStatusMappingPlugin_1", "fi-dhc-formplugin"));
            return;
        }

        allMappedBillStatusMap = getStatusMapFromCache();
        // The REIMBURSING and HAVE_BEEN_REIMBURSED statuses must each map to at least one bill
        // status before anything is returned.
        Map reimbursingMappedStatus = allMappedBillStatusMap.get(ReimburseStatusEnum.REIMBURSING.getValue() + "");
        Map reimbursedMappedStatus = allMappedBillStatusMap.get(ReimburseStatusEnum.HAVE_BEEN_REIMBURSED.getValue() + "");
        if (CollectionUtils.isEmpty(reimbursingMappedStatus) || CollectionUtils.isEmpty(reimbursedMappedStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("报账中、报账完成状态为必填项。", "ReimburseStatusMappingPlugin_3", "fi-dhc-formplugin"));
            return;
        }

        Map<String, String> mappedStatus = new HashMap<>(16);
        // Rebuilds the same "key_name" format the parent supplied, e.g. {"A":"Saved"} becomes
        // "A_Saved". Reimburse statuses whose maps are empty are left out of the result.
        allMappedBillStatusMap.forEach((key, status) -> {
            StringBuilder statusOfReimburse = new StringBuilder();
            //拼串：状态key_状态名称，以逗号分隔
            status.forEach((statusKey, statusName) -> statusOfReimburse.append(statusKey).append('_').append(statusName).append(','));
            if (statusOfReimburse.length() > 0) {
                statusOfReimburse.deleteCharAt(statusOfReimburse.length() - 1);
                mappedStatus.put(key, statusOfReimburse.toString());
            }
        });
        Map<String, String> returnData = new HashMap<>(4);
        //返回映射关系到父页面
        returnData.put("entryNumber", billType);
        // Returned under the same key the parent passed in as "mappingNumber", so reopening the
        // form reloads exactly what was saved.
        returnData.put("mappingNumber", SerializationUtils.toJsonString(mappedStatus));
        this.getView().returnDataToParent(returnData);
        isShowConfirm = false;
        this.getView().close();
    }

    /**
     * Collects every bill status key mapped by any row, then moves the current row's keys into
     * their own list. For example, with row 1 mapped to {A,B} and row 2 to {C} while row 1 is
     * selected, the picker receives other=[C] and current=[A,B].
     */
    private void openBillMappingStatusForm(String billType, String paramNumber) {
        List<String> allMappedBillStatusKey = new ArrayList<>();
        List<String> currentMappedStatusKey = new ArrayList<>();

        allMappedBillStatusMap = getStatusMapFromCache();
        if (allMappedBillStatusMap != null) {
            allMappedBillStatusMap.forEach((key, status) -> status.forEach((statusKey, statusName) -> allMappedBillStatusKey.add(statusKey)));
            // The reimburse status is read from the selected entry row, which is the row whose
            // field button was clicked.
            int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
            String currentReimburseStatusKey = this.getModel().getValue(reimburseStatusKeyKey, index) + "";
            Map<String, String> currentMappedStatus = allMappedBillStatusMap.get(currentReimburseStatusKey);
            if (currentMappedStatus != null) {
                currentMappedStatus.forEach((statusKey, statusValue) -> {
                    //移除当前报账状态映射的单据状态
                    allMappedBillStatusKey.remove(statusKey);
                    currentMappedStatusKey.add(statusKey);
                });
            }
        }

        showBillMappingStatusForm(billType, paramNumber, allMappedBillStatusKey, currentMappedStatusKey);

    }

    /**
     * The callback id billStatusFormClose is what closedCallBack matches to recognise this
     * picker's result.
     */
    private void showBillMappingStatusForm(String billType, String paramNumber, List<String> otherMappedBillStatusKey, List<String> currentMappedStatusKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(billStatusFormKey);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam(billTypeKey, billType);
        showParameter.setCustomParam(paramNumberKey, paramNumber);
        showParameter.setCustomParam(currentMappedBillStatus, currentMappedStatusKey);
        showParameter.setCustomParam(otherMappedBillStatus, otherMappedBillStatusKey);
        //设置弹窗关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, billStatusFormClose);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Replaces the selected row's entry in the working map with the picker's result, saves the map
     * back to the cache and refreshes the row's display text.
     */
    private void setBillStatusAndMappedStatus(Map<String, String> billStatusFormReturnData) {
        IDataModel dataModel = this.getModel();
        int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        String currentReimburseStatusKey = dataModel.getValue(reimburseStatusKeyKey, index) + "";

        //拼接弹窗返回的单据状态名称
        StringBuilder currentNewMappingStatusNameBd = new StringBuilder();
        // An empty result leaves the display blank and stores an empty map, which
        // saveMappingStatus later leaves out.
        if (billStatusFormReturnData != null && billStatusFormReturnData.size() != 0) {
            billStatusFormReturnData.forEach((key, value) -> currentNewMappingStatusNameBd.append(value).append(','));
            //清除最后一个多余的逗号符
            currentNewMappingStatusNameBd.deleteCharAt(currentNewMappingStatusNameBd.length() - 1);
        }

        allMappedBillStatusMap = getStatusMapFromCache();
        allMappedBillStatusMap.put(currentReimburseStatusKey, billStatusFormReturnData);
        this.getPageCache().put(CACHEKEY_STATUSMAP, SerializationUtils.toJsonString(allMappedBillStatusMap));
        this.getModel().setValue(billStatusKey, currentNewMappingStatusNameBd.toString(), index);
    }

    private void setColEditorProp() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Sends a client-side call to the entry grid that sets the "sx" property of the billstatus
        // column editor to false.
        proxy.invokeControlMethod(entryEntityKey, "setColEditorProp", new Object[]{billStatusKey, "sx", false});
    }

    /**
     * 从缓存中获取数据
     *
     * @return Map<String, Map<String, String>>
     */
    private Map<String, Map<String, String>> getStatusMapFromCache() {
        String statusValue = this.getPageCache().get(CACHEKEY_STATUSMAP);
        // An empty map rather than null is returned, so callers can call put and forEach without
        // checking.
        if (StringUtils.isEmpty(statusValue)) {
            return new HashMap<>(3);
        }
        return (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(statusValue, Map.class);
    }

    /**
     * 从缓存中获取初始状态Map
     *
     * @return 返回初始状态Map
     */
    private Map<String, Map<String, String>> getInitialBillStatusMapFromCache() {
        String statusValue = this.getPageCache().get(CACHEKEY_STATUS_INTI_MAP);
        // Same empty-map fallback as the working copy.
        if (StringUtils.isEmpty(statusValue)) {
            return new HashMap<>(3);
        }
        return (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(statusValue, Map.class);
    }

    /**
     * 单据状态是否改变过
     *
     * @return 改变过则返回false, 未改变返回true
     */
    private boolean compareBillStatusUpdated() {
    	//两份信息对比，如果长度不相同，或者内容不相同，返回false
        Map<String, Map<String, String>> initialBillStatusMap = getInitialBillStatusMapFromCache();
        // The maps are compared by size first, then each inner map of the initial copy entry by
        // entry against the same key in the working copy; any size or value mismatch means
        // changed.
        Map<String, Map<String, String>> cached = getStatusMapFromCache();
        if (initialBillStatusMap.size() != cached.size())
            return false;
        for (Map.Entry<String, Map<String, String>> entry : initialBillStatusMap.entrySet()) {
            String key = entry.getKey();
            Map<String, String> initMap = entry.getValue();
            Map<String, String> currMap = cached.get(key);
            if(initMap.size() != currMap.size())
            	return false;
            for (Map.Entry<String, String> subEntry : initMap.entrySet()) {
				String subKey = subEntry.getKey();
				if(!subEntry.getValue().equals(currMap.get(subKey))) 
					return false;
			}
        }
        return true;
    }

}

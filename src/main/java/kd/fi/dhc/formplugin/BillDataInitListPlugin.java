/*
 * Lets a user start data initialization for the bill types chosen in the list and open a progress
 * form for one of them. A toolbar click gathers the selected row keys, stores their bill meta
 * numbers as JSON in the page cache, and asks for confirmation, warning first if any row is
 * already in status B or D. On Yes, confirmCallBack reads that cache and cacheDataAndUpdateTable
 * builds status updates and execution records per bill type. These are saved in a new transaction,
 * per-type date ranges go into a distributed cache, and a MessagePublisher4Init task is started
 * once. Separately, beforeDoOperation turns Donothing operations other than execute_donothing into
 * a modal progress view, and closing that view refreshes the list.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.InitExeStatusEnum;
import kd.fi.dhc.runnable.MessagePublisher4Init;
import kd.fi.dhc.util.DataInitStatusUtil;
import kd.fi.dhc.util.DataSynchronizationUtil;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 单据数据初始化List<br>
 * List plugin for bill data initialization
 *
 */
public class BillDataInitListPlugin extends AbstractListPlugin {
    // 按钮标识
    private static final String BTN_EXECUTE = "btn_execute";
    // 工具栏
    private static final String TOOL_BAR_AP = "toolbarap";
    // 单据列表
    private static final String BILL_LIST_AP = "billlistap";
    // 初始化回调标识
    private static final String CALL_BACK_INIT = "call_back_init";
    // 进度回调标识
    private static final String CALL_BACK_PROGRESS = "call_back_progress";
    // 缓存选中单据元数据编码key
    private static final String CACHE_BILL_META_NUMBER = "cache_bill_meta_number";
    // 后台任务名称
    private static final String THREAD_NAME = "fi_dhc_bill_data_init";
    // 初始化进度表单标识
    private static final String DHC_INIT_PROGRESS = "dhc_initprogress";
    // 单据元数据表
    private static final String BILLMAINENTITY = "bos_billmainentity";
    // 执行的操作KEY，不打开进度页面
    private static final String OPT_KEY_EXCUTE = "execute_donothing";

    // 日志
    private static Log log = LogFactory.getLog(BillDataInitListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers toolbar clicks so that itemClick is called for btn_execute.
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The key is matched case-insensitively, and only the execute button is handled here;
        // other toolbar items reach only the super call.
        if (BTN_EXECUTE.equalsIgnoreCase(itemKey)) {
            BillList billList = this.getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selection the method returns quietly and shows no confirmation, so the page
            // cache keeps whatever an earlier click stored.
            if (selectedRows.isEmpty()) {
                return;
            }
            List<Object> rowIds = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                Object pkValue = row.getPrimaryKeyValue();
                rowIds.add(pkValue);
            }
            // 缓存选中记录的单据元数据编码
            this.cacheSelectedBillMetaNumber(rowIds);
            // True when any selected row has status B or D. Both branches register the same
            // CALL_BACK_INIT listener, so the only difference is the warning text shown.
            boolean initFlag = this.isIncludeInitializedBill(rowIds);
            if (initFlag) {
                this.getView().showConfirm(
                        ResManager.loadKDString("选中单据中有正在执行或完成初始化的单据，请确认是否再次执行初始化。再次执行将覆盖原有的历史数据，请谨慎操作。",
                                "BillDataInitListPlugin_1", "fi-dhc-formplugin",
                                new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_INIT));
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("请确认是否执行选中单据的数据初始化操作。",
                                "BillDataInitListPlugin_2", "fi-dhc-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_INIT));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every Donothing operation except execute_donothing is treated as a request to view
        // progress, and each of those paths cancels the operation.
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String optKey = ((Donothing) source).getOperateKey();
            // execute_donothing returns without cancelling, so that operation runs normally and no
            // progress form opens.
            if (OPT_KEY_EXCUTE.equals(optKey)) {
                return;
            }
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            // 获取选中行PK值
            Object rowPkId = billList.getFocusRowPkId();
            // Only the focused row is used, not the whole selection, so progress is shown for one
            // bill type at a time.
            QFilter idFilter = new QFilter("id", "=", rowPkId);
            // bill.number,initstatus
            String selectedStr = EntityField.buildSelectField(new String[] {"bill.number", "initstatus"});
            DynamicObject dyn = QueryServiceHelper.queryOne("dhc_billdatainit", selectedStr, new QFilter[] {idFilter});
            // 未选中行或初始化记录已不存在
            if (dyn == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要查看进度的单据。",
                                "BillDataInitListPlugin_9", "fi-dhc-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
            String initStatus = dyn.getString("initstatus");
            // Status A means not initialized, going by the message shown. Any other status,
            // including B and D, falls through and opens the progress form.
            if (initStatus.equals("A")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("单据未初始化，无法查看进度。",
                                "BillDataInitListPlugin_4", "fi-dhc-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
            String formMetaNumber = dyn.getString("bill.number");
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCaption(
                    ResManager.loadKDString("初始化进度展示", "BillDataInitListPlugin_5", "fi-dhc-formplugin", new Object[0]));
            param.setFormId(DHC_INIT_PROGRESS);
            // The progress form gets the bill meta number of the focused record as its custom
            // parameter fromMetaNumber.
            param.setCustomParam("fromMetaNumber", formMetaNumber);

            // The close callback lets closedCallBack refresh the list after the progress form is
            // closed.
            CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PROGRESS);
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
            // Cancelled after showing the form so that the Donothing operation itself goes no
            // further.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer to the init confirmation proceeds. Cancel, or any other callback id,
        // does nothing beyond the super call.
        if (CALL_BACK_INIT.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String billMetaNumberJson = this.getPageCache().get(CACHE_BILL_META_NUMBER);
            // The bill meta numbers come from the page cache written during itemClick, not from
            // the current list selection.
            List<String> billMetaNumberList = SerializationUtils.fromJsonString(billMetaNumberJson, List.class);
            // The result has three forms: "saveError" when the transaction failed, an empty string
            // when every type succeeded, or a comma-separated list of the bill types that failed.
            String res = this.cacheDataAndUpdateTable(billMetaNumberList);
            // On a save failure nothing was persisted, so the background publisher is not started.
            if (res.equals("saveError")) {
                this.getView().showMessage(
                        ResManager.loadKDString("初始化出现异常，请查看详情。", "BillDataInitListPlugin_6",
                                "fi-dhc-formplugin", new Object[0]),
                        ResManager.loadKDString(
                                "初始化记录保存异常，请重试或联系管理员查看日志分析。",
                                "BillDataInitListPlugin_8", "fi-dhc-formplugin",
                                new Object[0]),
                        MessageTypes.Default);
                return;
            }
            // The publisher starts even when some types failed, because the remaining types were
            // still saved.
            ThreadPools.executeOnce(THREAD_NAME, new MessagePublisher4Init());
            // A non-blank result names the failed types inside the message through the %s
            // placeholder.
            if (StringUtils.isNotBlank(res)) {
                this.getView().showMessage(
                        ResManager.loadKDString("初始化出现异常，请查看详情。", "BillDataInitListPlugin_6",
                                "fi-dhc-formplugin", new Object[0]),
                        String.format(
                                ResManager.loadKDString("“%s”初始化异常，请联系管理员查看日志。其他单据正常初始化，你可以关闭窗口，初始化进程将持续执行。",
                                        "BillDataInitListPlugin_7",
                                        "fi-dhc-formplugin", new Object[0]),
                                res),
                        MessageTypes.Default);
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("初始化进程已开始，你可关闭窗口，进程将持续执行。",
                                "BillDataInitListPlugin_3", "fi-dhc-formplugin", new Object[0]));
            }
            // Refreshes the list so that the new init statuses are visible.
            this.getView().updateView(BILL_LIST_AP);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the progress form's close triggers a refresh; other close callbacks pass through.
        if (CALL_BACK_PROGRESS.equals(evt.getActionId())) {
            this.getView().updateView(BILL_LIST_AP);
        }
    }

    /**
     * 缓存选中记录的单据元数据编码
     *
     * @param rowIds list of row primary key values
     */
    private void cacheSelectedBillMetaNumber(List<Object> rowIds) {
        // Looks up the init records by the selected keys. Rows whose record no longer exists
        // produce no entry, so the list can be shorter than the selection.
        QFilter idFilter = new QFilter("id", "in", rowIds);
        // bill.number
        DynamicObjectCollection selectDynList =
                QueryServiceHelper.query("dhc_billdatainit", "bill.number", new QFilter[] {idFilter});
        List<String> billMetaNumberList = new ArrayList<>();
        for (DynamicObject dyn : selectDynList) {
            // bill.number
            String billMetaNumber = dyn.getString("bill.number");
            billMetaNumberList.add(billMetaNumber);
        }
        // Serialized to JSON because the page cache stores strings; confirmCallBack deserializes
        // it back into a List.
        String billMetaNumberJson = SerializationUtils.toJsonString(billMetaNumberList);
        this.getPageCache().put(CACHE_BILL_META_NUMBER, billMetaNumberJson);
    }

    /**
     * 验证选中单据中是否包含已初始化的单据
     *
     * @param rowIds list of row primary key values
     * @return true if the selected records contains initialized bill, otherwise false.
     */
    private boolean isIncludeInitializedBill(List<Object> rowIds) {
        boolean initFlag = false;
        // Stops at the first row in status B (in progress) or D (initialized). For example,
        // statuses [A, D] give true and [A, A] give false.
        QFilter idFilter = new QFilter("id", "in", rowIds);
        // initstatus
        DynamicObjectCollection selectedDynList = QueryServiceHelper.query("dhc_billdatainit", "initstatus", new QFilter[] {idFilter});
        for (DynamicObject dyn : selectedDynList) {
            String initStatus = dyn.getString("initstatus");
            if (initStatus.equals("B") || initStatus.equals("D")) {
                initFlag = true;
                break;
            }
        }
        return initFlag;
    }

    /**
     * 缓存选中的单据类型初始化需要的数据，并更新相关字段
     *
     * @param billMetaNumberList 选中的单据元数据编码
     * @return error bill meta name
     */
    private String cacheDataAndUpdateTable(List<String> billMetaNumberList) {
        // The two arrays are indexed by position in billMetaNumberList. A slot stays null when
        // that type fails, and the nulls are filtered out before saving.
        List<Map<String, Object>> billData = new ArrayList<>();
        DynamicObject[] billInitDataArr = new DynamicObject[billMetaNumberList.size()];
        DynamicObject[] initRecordArr = new DynamicObject[billMetaNumberList.size()];
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < billMetaNumberList.size(); i++) {
            String billMetaNumber = billMetaNumberList.get(i);
            String billId = null;
            try {
                String selectField = "createtime";
                // Only bills with a creation time are counted. Sorting ascending on createtime
                // makes row 0 the earliest bill of the type.
                QFilter qFilter1 = new QFilter("createtime", "is not null", null);
                // 条件过滤
                QFilter qFilter2 = null;
                // Only fa_dispatch_in is narrowed to bills with billstatus C or D; for every other
                // type the second filter slot stays null.
                if ("fa_dispatch_in".equals(billMetaNumber)) {
                    qFilter2 = new QFilter("billstatus", "in", new String[] {"C", "D"});
                }
                DynamicObjectCollection billList = QueryServiceHelper.query(
                        "kd.fi.dhc.formplugin.BillDataInitListPlugin", billMetaNumber, selectField,
                                new QFilter[] {qFilter1, qFilter2}, selectField + " asc");
                // billTotal is the number of rows loaded. It decides below whether the type counts
                // as in progress (B) or as finished at once (D).
                int billTotal = billList.size();
                DynamicObject billInitData = this.updateAndGetBillInitData(billMetaNumber, billTotal);
                // bill数据初始化记录表中对应的单据元数据编码不存在时
                if (billInitData == null) {
                    // The separator is added only after the first entry, so two failures read "X,
                    // Y".
                    res.append(res.length() > 0 ? ", " : "")
                            .append(this.queryBillMetaNameByNumber(billMetaNumber));
                    log.error("报账数据初始化发生异常，报账数据初始化表中不存在编码为【"
                            + billMetaNumber + "】的单据！");
                    billId = DataSynchronizationUtil.getBillIdByBillMetaNumber(billMetaNumber);
                    billInitData = DataInitStatusUtil.setStatusAsExFail(billId);
                    billInitDataArr[i] = billInitData;
                } else {
                    billInitDataArr[i] = billInitData;
                }
                // The execution record is built even if the init record was missing, so both slots
                // are filled independently.
                DynamicObject initRecord = this.createAndGetInitRecord(billMetaNumber, billTotal);
                // 当对应的单据元数据FormId不存在时
                if (initRecord == null) {
                    // Here the raw meta number is reported, not the display name, because no
                    // metadata row was found for it.
                    res.append(res.length() > 0 ? ", " : "").append(billMetaNumber);
                    log.error("报账数据初始化发生异常，根据单据元数据编码【"
                            + billMetaNumber + "】查不到对应的单据元数据！");
                } else {
                    initRecordArr[i] = initRecord;
                }
                // Only types that have at least one bill get a cache entry. The start is the
                // earliest createtime truncated to midnight, so 15:40 on some day becomes 00:00 of
                // that day; the finish is today truncated the same way.
                if (!billList.isEmpty()) {
                    DynamicObject dyn = billList.get(0);
                    Date createTime = dyn.getDate(selectField);
                    Map<String, Object> map = new HashMap<>(4);
                    map.put(CACHE_BILL_META_NUMBER, billMetaNumber);
                    map.put("cache_start_time", DateUtils.truncate(createTime, Calendar.DATE));
                    map.put("cache_finish_time", DateUtils.truncate(new Date(), Calendar.DATE));
                    billData.add(map);
                }
            } catch (Exception e) {
                // Any exception in one type is logged, that type is marked failed, and the loop
                // moves on. An execution record already placed for this index is kept and saved.
                log.error("缓存单据" + billMetaNumber + "初始化所需要的数据异常，下一类单据的初始化将继续进行 " + e.getMessage(), e);
                billId = DataSynchronizationUtil.getBillIdByBillMetaNumber(billMetaNumber);
                DynamicObject billInitData = DataInitStatusUtil.setStatusAsExFail(billId);
                billInitDataArr[i] = billInitData;
            }
        }
        // 提交数据
        try (TXHandle txHandle = TX.requiresNew()) {
            // Both saves and the cache write share one try block. Any exception marks the
            // transaction for rollback and leads to "saveError".
            try {
                // 跳过出现异常、未生成数据的单据
                SaveServiceHelper.save(Arrays.stream(billInitDataArr).filter(Objects::nonNull).toArray(DynamicObject[]::new));
                SaveServiceHelper.save(Arrays.stream(initRecordArr).filter(Objects::nonNull).toArray(DynamicObject[]::new));
                String billDataJson = SerializationUtils.toJsonString(billData);
                DhcDistributeCache.put("cache_bill_data_4_init", billDataJson);
                this.getView().updateView(BILL_LIST_AP);
                // Returns from inside the try-with-resources, so the transaction handle is closed
                // on the way out.
                return res.toString();
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("BillDataInitListPlugin init data save error："
                        + e.getMessage() + "。billInitDataArr：" + Arrays.toString(billInitDataArr)
                        + ",initRecordArr:" + Arrays.toString(initRecordArr), e);
            }
        }
        // Reached only after the catch above has marked the transaction for rollback.
        return "saveError";
    }

    /**
     * 根据单据元数据编码更新单据数据初始化状态
     *
     * @param billMetaNumber 单据类型元数据编码
     * @param billTotal 单据类型下的单据总数
     * @return bill data initialization record
     */
    private DynamicObject updateAndGetBillInitData(String billMetaNumber, int billTotal) {
        // Finds the init record by its bill's meta number. A null result sends the caller into its
        // missing-record path.
        QFilter billFilter = new QFilter("bill.number", "=", billMetaNumber);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("dhc_billdatainit",
                new QFilter[] {billFilter});
        if (dyn == null) {
            return null;
        }
        // With bills to process the status becomes B, in progress. With none there is nothing to
        // do, so begin and finish are both set to now and the status becomes D. Nothing is saved
        // here; the caller saves the returned object.
        if (billTotal > 0) {
            // init status: progressing
            dyn.set("initstatus", "B");
        } else {
            // init status: inited
            dyn.set("initbegintime", new Date());
            dyn.set("initfinishtime", new Date());
            dyn.set("initstatus", "D");
        }
        return dyn;
    }

    /**
     * 单据数据初始化记录
     *
     * @param billMetaNumber 单据类型元数据编码
     * @param billTotal 单据类型下的单据总数
     * @return bill init execution record
     */
    private DynamicObject createAndGetInitRecord(String billMetaNumber, int billTotal) {
        // 根据单据元数据编码查询单据元数据FormId
        QFilter numberFilter = new QFilter("number", "=", billMetaNumber);
        // The limit of 1 takes the first matching metadata id. An empty result means no bill
        // metadata has this number, and null tells the caller so.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(BILLMAINENTITY, new QFilter[] {numberFilter}, null, 1);
        if (idList.isEmpty()) {
            return null;
        }
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("dhc_datainitrecord");
        // 单据类型
        dyn.set("bill", idList.get(0));
        // 单据数
        dyn.set("billtotal", billTotal);
        // 创建时间
        dyn.set("createtime", new Date());
        // Mirrors updateAndGetBillInitData: a zero total is recorded as an immediate success with
        // a finish time, otherwise as in execution with no finish time.
        if (billTotal > 0) {
            // exestatus:InExecution
            dyn.set("exestatus", InitExeStatusEnum.IN_EXECUTION.getValue());
        } else {
            // exestatus:ExeSuccess
            dyn.set("exestatus", InitExeStatusEnum.EXE_SUCCESS.getValue());
            dyn.set("finishtime", new Date());
        }
        return dyn;
    }

    /**
     * 根据单据元数据编码查询单据元数据名称
     *
     * @param billMetaNumber meta number of bill
     * @return name of bill
     */
    private String queryBillMetaNameByNumber(String billMetaNumber) {
        QFilter numberFilter = new QFilter("number", "=", billMetaNumber);
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache(BILLMAINENTITY,
                new QFilter[] {numberFilter});
        // An empty name is returned when no metadata matches, so the error message can show an
        // empty entry between separators.
        if (formMeta == null) {
            return "";
        }
        return formMeta.getString("name");
    }
}

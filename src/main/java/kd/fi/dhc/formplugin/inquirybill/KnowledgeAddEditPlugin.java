/*
 * Drives the knowledge entry grid of a bill opened from the question recursion page, where each
 * row links a knowledge Q&A record to a knowledge area and a subject. The opener passes custom
 * params: bill id, question text, reply, operation and sscId. afterBindData copies them into the
 * page cache, and the operation value then decides which grid buttons show, whether rows can be
 * edited and whether closing cleans up and saves. A row click stores that row's area, subject,
 * knowledge id and index in the page cache, and F7 filtering, the area change handler, the
 * edit/view operations and quick-add all read those keys, so they act on the last clicked row.
 * Forms opened for edit or quick-add write their results back into that row through close
 * callbacks. Deleting non-blank rows waits for a confirm dialog, then linked records are deleted
 * through a remote service before the rows are removed and the bill is saved.
 */
package kd.fi.dhc.formplugin.inquirybill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.mircoservice.result.ServiceResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识问答详情卡片列表界面插件
 */
public class KnowledgeAddEditPlugin extends AbstractBillPlugIn
        implements RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /** 日志 */
    private static final Log log = LogFactory.getLog(KnowledgeAddEditPlugin.class);

    // 问题递归信息页面传递参数及cacheKey常量字符串
    private static final String PARAM_INQUIRYBILL_INQUIRYBILLID = "inquiryBillId";
    /**
     * Question text and reply come from the opener, are cached in afterBindData and forwarded to
     * the knowledge info form as custom params.
     */
    private static final String PARAM_INQUIRYBILL_QUESTIONDESC = "questionDesc";
    private static final String PARAM_INQUIRYBILL_QUESTIONREPLY = "questionReply";
    /**
     * The opener's operation; the handlers check for addknowledge and viewknowledge, always
     * case-insensitively.
     */
    private static final String PARAM_INQUIRYBILL_OPERATION = "operation";

    // 知识问答
    private static final String FORM_SOM_KNOWLEDGE_INFO = "som_knowledge_info";
    /**
     * Page-cache keys describing the last clicked entry row. entryRowClick fills them from the
     * row, and beforeClosed overwrites them row by row while syncing; ids are stored as strings.
     */
    private static final String CACHEKEY_CLICKROW_AREA = "clickRow_area";

    private static final String CACHEKEY_CLICKROW_SUBJECT = "clickRow_subject";
    /**
     * Holds an empty string when the clicked row has no linked record, which the edit path treats
     * as add-new.
     */
    private static final String CACHEKEY_CLICKROW_KNOWLEDGE = "clickRow_knowledge";
    /**
     * Stored as decimal text; onAreaChanged parses it back with Integer.parseInt to address the
     * row.
     */
    private static final String CACHEKEY_CLICKROW_INDEX = "clickRow_index";
    /**
     * Action ids that closedCallBack uses to tell the knowledge info form's close apart from the
     * subject quick-add form's close.
     */
    private static final String KNOWLEDGE_INFO_CLOSECALLBACK_ACTIONID = "knowledge_info_closeCallback";

    private static final String KNOWLEDGE_SUBJECT_QUICKADD_CLOSECALLBACK_ACTIONID =
            "knowledge_subject_quickadd_closeCallback";

    /**
     * Callback id of the delete confirm dialog, matched in confirmCallBack.
     */
    private static final String KNOWLEDGEENTRY_DELETE_ACTIONID = "knowledgeEntry_delete_actionId";
    private static final String KNOWLEDGEENTRY_AREA_ACTIONID = "knowledgeEntry_area_actionId";

    /**
     * Holds the JSON list of row indexes that a deferred delete will remove; beforeDeleteRow
     * writes it and confirmCallBack reads it back after a Yes answer.
     */
    private static final String CACHEKEY_KNOWLEDGE_DELETE_ROWS = "knowledge_delete_rows";

    @Override
    public void initialize() {
        // 分录打包数据监听，按来源操作控制操作列按钮
        EntryGrid entryGrid = this.getControl("knowledgeentry");
        // Runs whenever the grid packs data for a cell. Only the operation column
        // operationcolumnap is touched, and its items are changed in place according to the
        // opener's operation.
        entryGrid.addPackageDataListener(pkEvent -> {
            Object source = pkEvent.getSource();
            if (source instanceof OperationColumn) {
                OperationColumn operationColumn = (OperationColumn)source;
                if ("operationcolumnap".equalsIgnoreCase(operationColumn.getKey())) {
                    String inquiryBillOperation = (String)this.getView().getFormShowParameter()
                        .getCustomParam(PARAM_INQUIRYBILL_OPERATION);
                    // For an operation column the formatted value is the list of its items, so
                    // hiding and locking an item here affects that row's buttons.
                    List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        // 使用操作列动态控制编辑
                        String operationkey = operationColItem.getOperationKey();
                        // In add mode the view item is hidden and locked; in view mode the edit
                        // item is. Any other operation leaves every item as it is. Keys compare
                        // case-insensitively, so viewKnowledge matches viewknowledge.
                        if ("addknowledge".equalsIgnoreCase(inquiryBillOperation)) {
                            if ("viewKnowledge".equalsIgnoreCase(operationkey)) {
                                // 问答递归新增，隐藏并锁定查看操作
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }

                        } else if ("viewknowledge".equalsIgnoreCase(inquiryBillOperation)) {
                            if ("editknowledge".equalsIgnoreCase(operationkey)) {
                                // 问答递归查看，隐藏并锁定编辑操作
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                }
            }
        });

        super.initialize();
    }

    /**
     * 事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for row clicks on the grid and for F7 and quick-add on both area
        // and subject. The handlers below tell the two fields apart by property name or control
        // key.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("knowledgeentry");
        entryGrid.addRowClickListener(this);
        BasedataEdit areaEdit = (BasedataEdit)this.getView().getControl("area");
        areaEdit.addBeforeF7SelectListener(this);
        areaEdit.addBeforeQuickAddNewListener(this);
        BasedataEdit subjectEdit = (BasedataEdit)this.getView().getControl("subject");
        subjectEdit.addBeforeF7SelectListener(this);
        subjectEdit.addBeforeQuickAddNewListener(this);
    }

    /**
     * 知识领域、知识类目基础资料过滤
     * 
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The parameter of the pick-list about to open; changes made to it shape that list.
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        IPageCache pageCache = this.getPageCache();
        // 从问题递归信息页面传递过来的参数
        String sscId = (String)this.getView().getFormShowParameter().getCustomParam("sscId");
        // sscId comes from the opener's custom params and may be null.
        pageCache.put("sscId", sscId);

        String name = e.getProperty().getName();
        if ("area".equals(name)) {
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCustomParam("sscId", sscId);
            // With no sscId the area list opens unfiltered. Otherwise only areas whose usessc
            // multi-select base data contains that id are listed. Long.parseLong throws on
            // non-numeric text.
            if (null != sscId) {
                QFilter qFilter = new QFilter("usessc.fbasedataid.id", "=", Long.parseLong(sscId));
                listShowParameter.getListFilterParameter().setFilter(qFilter);
            }
        } else if ("subject".equals(name)) {
            // Subjects are filtered by the area of the last clicked row taken from the cache, not
            // by whatever the field currently holds. With no clicked row, or a clicked row without
            // area, the pick is cancelled with a tip.
            String areaId = pageCache.get(CACHEKEY_CLICKROW_AREA);
            if (StringUtils.isBlank(areaId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择知识领域。", "KnowledgeAddEditPlugin_2",
                    "fi-dhc-formplugin", new Object[] {}));
                e.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("area", "=", Long.parseLong(areaId));
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCaption(ResManager.loadKDString("知识类目", "KnowledgeAddEditPlugin_3", "fi-dhc-formplugin", new Object[]{}));
        }
    }

    /**
     * 数据加载后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The bill id param must be present, since toString on a missing value throws. Any number
        // or digit string works because it passes through toString and Long.valueOf.
        Long inquiryBillId = Long.valueOf(customParams.get(PARAM_INQUIRYBILL_INQUIRYBILLID).toString());
        String questionDesc = (String)customParams.get(PARAM_INQUIRYBILL_QUESTIONDESC);
        String questionReply = (String)customParams.get(PARAM_INQUIRYBILL_QUESTIONREPLY);
        String srcOperation = (String)customParams.get(PARAM_INQUIRYBILL_OPERATION);

        // cacheData
        IPageCache pageCache = getPageCache();
        // Cached so later handlers, beforeClosed among them, can read the opener's values from the
        // page cache.
        pageCache.put(PARAM_INQUIRYBILL_INQUIRYBILLID, inquiryBillId.toString());
        pageCache.put(PARAM_INQUIRYBILL_QUESTIONDESC, questionDesc);
        pageCache.put(PARAM_INQUIRYBILL_QUESTIONREPLY, questionReply);
        pageCache.put(PARAM_INQUIRYBILL_OPERATION, srcOperation);

        // 新增问题递归知识条目
        Long billInquiryBillId = (Long)dataModel.getValue("inquirybillid");
        // Only a bill whose inquiry bill id is still null or 0 and that is opened in add mode gets
        // linked to the passed id; an existing link is never overwritten.
        if (isNullOrZero(billInquiryBillId) && "addknowledge".equalsIgnoreCase(srcOperation)) {
            // 补充问题递归单据id
            dataModel.setValue("inquirybillid", inquiryBillId);
        }

        // 问题递归查看
        if ("viewknowledge".equalsIgnoreCase(srcOperation)) {
            // In view mode the add-row and delete-row toolbar items are hidden and the whole grid
            // is disabled. initialize hides only the edit column item in this mode, so view stays
            // usable.
            IFormView formView = this.getView();
            // 页面设置不显示添加行、删除行
            formView.setVisible(Boolean.FALSE, "tb_new", "tb_del");
            // 设置不可编辑
            formView.setEnable(Boolean.FALSE, "knowledgeentry");
        }
    }

    /**
     * 操作后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOp = (FormOperate)source;
            String operateKey = formOp.getOperateKey();
            IPageCache pageCache = getPageCache();
            // Both ids come from the last clicked row. Until entryRowClick has run they are null,
            // and the edit is refused.
            String areaId = pageCache.get(CACHEKEY_CLICKROW_AREA);
            String subjectId = pageCache.get(CACHEKEY_CLICKROW_SUBJECT);
            // Edit needs both area and subject on the clicked row. They are checked in that order,
            // so only the first missing one is reported. View opens without these checks.
            if ("editknowledge".equalsIgnoreCase(operateKey)) {
                if (StringUtils.isBlank(areaId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择知识领域。",
                        "KnowledgeAddEditPlugin_0", "fi-dhc-formplugin", new Object[] {}));
                    return;
                }
                if (StringUtils.isBlank(subjectId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择知识类目。",
                        "KnowledgeAddEditPlugin_1", "fi-dhc-formplugin", new Object[] {}));
                    return;
                }

                showKnowledgeInfoBill("editknowledge");
            } else if ("viewKnowledge".equalsIgnoreCase(operateKey)) {
                showKnowledgeInfoBill("viewKnowledge");
            }
        }
    }

    /**
     * 属性修改
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only area changes are handled; subject and all other fields pass through with no action.
        switch (key) {
            case "area":
                onAreaChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * 获取问题领域的值，若值为空，则清空知识类目
     *
     * @param e
     */
    private void onAreaChanged(PropertyChangedArgs e) {
        IPageCache pageCache = getPageCache();
        String curRowAreaId = pageCache.get(CACHEKEY_CLICKROW_AREA);
        // All three cached values describe the last clicked row, so the handler assumes the
        // changed row is that row. curRowIndex must be numeric for parseInt.
        String curRowIndex = pageCache.get(CACHEKEY_CLICKROW_INDEX);
        String curRowSubjectId = pageCache.get(CACHEKEY_CLICKROW_SUBJECT);

        ChangeData[] changeDataArray = e.getChangeSet();
        // Only the first entry of the change set is read.
        DynamicObject newArea = (DynamicObject)changeDataArray[0].getNewValue();
        if (newArea == null) {
            // 知识领域被清空，则清空对应的知识类目信息
            if (StringUtils.isNotBlank(curRowSubjectId)) {
                // A cleared area clears the cached row's subject, but only when a subject was
                // cached for that row.
                this.getModel().setValue("subject", null, Integer.parseInt(curRowIndex));
            }
        } else {
            // Example: the cached row has area 10 and subject 20. Picking area 11 clears the
            // subject, and picking 10 again keeps it. If no area was cached, any new area clears a
            // cached subject.
            Long areaId = newArea.getLong("id");
            if (isNotNullOrZero(areaId)) {
                // The area is written again by id onto the cached row index.
                this.getModel().setValue("area", areaId, Integer.parseInt(curRowIndex));
            }
            // 用户选择了新的知识领域，则清空知识类目
            if (StringUtils.isNotBlank(curRowSubjectId) && (StringUtils.isBlank(curRowAreaId)
                || !curRowAreaId.equals(areaId.toString()))) {
                this.getModel().setValue("subject", null, Integer.parseInt(curRowIndex));
            }
        }
    }

    /**
     * 打开知识问答信息界面，先检查知识问答是否存在
     */
    private void showKnowledgeInfoBill(String operateKey) {
        // A blank id means the row has no record yet, so the existence check is skipped and the
        // form opens in add mode.
        String knowledgeId = getPageCache().get(CACHEKEY_CLICKROW_KNOWLEDGE);
        if (StringUtils.isNotBlank(knowledgeId)) {
            // Loads only id and name from som_knowledge_info to test that the record still exists.
            // A null result means it is gone, and nothing is opened.
            DynamicObject dbKnowledgeInfo = BusinessDataServiceHelper.loadSingle(knowledgeId,
                FORM_SOM_KNOWLEDGE_INFO, "id,name");
            if (dbKnowledgeInfo == null) {
                getView().showTipNotification(ResManager.loadKDString("知识问答不存在或者被删除，请联系管理员。",
                    "KnowledgeAddEditPlugin_4", "fi-dhc-formplugin", new Object[] {}));
                return;
            }
        }

        BillShowParameter billShowParameter = new BillShowParameter();
        // Parameters are filled from the cached row before the form is shown.
        initKnowledgeInfoShowParameter(billShowParameter, operateKey);
        getView().showForm(billShowParameter);
    }

    /**
     * 分录表格行点击事件
     * 
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        int row = evt.getRow();
        // Only clicks on knowledgeentry are handled, and the row entity is looked up by the
        // event's row index.
        if (StringUtils.equals("knowledgeentry", entryGrid.getKey())) {
            DynamicObject clickRow = entryGrid.getModel().getEntryRowEntity("knowledgeentry", row);
            if (clickRow != null) {
                IPageCache pageCache = this.getPageCache();
                pageCache.put(CACHEKEY_CLICKROW_AREA, clickRow.getString("area.id"));
                pageCache.put(CACHEKEY_CLICKROW_SUBJECT, clickRow.getString("subject.id"));
                // A null or zero knowledge id is stored as an empty string, which
                // showKnowledgeInfoBill and initKnowledgeInfoShowParameter treat as no record.
                pageCache.put(CACHEKEY_CLICKROW_KNOWLEDGE,
                    isNullOrZero(clickRow.getLong("knowledge")) ? ""
                        : clickRow.getString("knowledge"));
                // The index is saved as text and read back by onAreaChanged and
                // initKnowledgeInfoShowParameter.
                pageCache.put(CACHEKEY_CLICKROW_INDEX, row + "");
            }
        }
    }

    /**
     * 删除行前校验
     * 
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (StringUtils.equals("knowledgeentry", e.getEntryProp().getName())) {
            IDataModel dataModel = this.getModel();
            int[] deleteRows = e.getRowIndexs();
            // Copy of the selected indexes, kept so the confirm callback can delete them later.
            List<Integer> deleteIndexes = new ArrayList<>(deleteRows.length);
            for (int i = 0; i < deleteRows.length; i++) {
                deleteIndexes.add(deleteRows[i]);
            }
            // Counts selected rows that carry any of knowledge, area or subject. A row where all
            // three are 0 or empty counts as blank.
            int notNullRows = 0;
            for (int i = 0; i < deleteRows.length; i++) {
                int rowIndex = deleteRows[i];
                DynamicObject deleteRow = dataModel.getEntryRowEntity("knowledgeentry", rowIndex);
                if (deleteRow != null) {
                    // Area and subject default to 0, so a missing reference compares as blank.
                    Long knowledgeId = 0L;
                    Long areaId = 0L;
                    Long subjectId = 0L;
                    knowledgeId = deleteRow.getLong("knowledge");
                    DynamicObject area = (DynamicObject)deleteRow.get("area");
                    if (area != null) {
                        areaId = area.getLong("id");
                    }
                    DynamicObject subject = (DynamicObject)deleteRow.get("subject");
                    if (subject != null) {
                        subjectId = subject.getLong("id");
                    }
                    if (!knowledgeId.equals(0L) || !areaId.equals(0L) || !subjectId.equals(0L)) {
                        notNullRows++;
                    }
                }
            }
            // 删除非空白记录二次确认，防止误删
            if (notNullRows > 0) {
                // Example: rows 1, 3 and 4 are selected and only row 3 has an area. The count is
                // 1, all three indexes are cached, and the prompt shows 1. The platform delete is
                // then cancelled, so nothing is removed until the user answers. A selection of
                // only blank rows is not cancelled and is deleted directly.
                getPageCache().put(CACHEKEY_KNOWLEDGE_DELETE_ROWS, SerializationUtils.toJsonString(deleteIndexes));
                ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener(KNOWLEDGEENTRY_DELETE_ACTIONID, this);
                getView().showConfirm(String.format(ResManager.loadKDString(
                    "删除选中的%s条非空白记录后将无法恢复，请确认是否删除？", "KnowledgeAddEditPlugin_6", "fi-dhc-formplugin",
                    new Object[] {}), notNullRows),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * 知识问答界面参数初始化
     * 
     * @param billShowParameter
     * @param operateKey
     */
    private void initKnowledgeInfoShowParameter(BillShowParameter billShowParameter, String operateKey) {
        billShowParameter.setFormId(FORM_SOM_KNOWLEDGE_INFO);
        // The knowledge info form opens in a new main tab.
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        IPageCache pageCache = getPageCache();
        String areaId = pageCache.get(CACHEKEY_CLICKROW_AREA);
        String subjectId = pageCache.get(CACHEKEY_CLICKROW_SUBJECT);

        String knowledgeId = pageCache.get(CACHEKEY_CLICKROW_KNOWLEDGE);
        String questionDesc = pageCache.get(PARAM_INQUIRYBILL_QUESTIONDESC);
        String questionReply = pageCache.get(PARAM_INQUIRYBILL_QUESTIONREPLY);
        String rowIndex = pageCache.get(CACHEKEY_CLICKROW_INDEX);
        Map<String, Object> customParams = new HashMap<>();
        // 查看时行上的知识领域、知识类目可能为空
        customParams.put("areaId", StringUtils.isBlank(areaId) ? null : Long.parseLong(areaId));
        customParams.put("subjectId", StringUtils.isBlank(subjectId) ? null : Long.parseLong(subjectId));
        customParams.put(PARAM_INQUIRYBILL_QUESTIONDESC, questionDesc);
        customParams.put(PARAM_INQUIRYBILL_QUESTIONREPLY, questionReply);
        // The row index goes out as a string and comes back in the close callback's returnData;
        // that is how closedCallBack knows which row to update.
        customParams.put("rowIndex", rowIndex);
        // A fixed marker passed to the opened form naming the source window.
        customParams.put("srcWindow", "dhc_knowledge_add");

        // Edit opens add-new when the row has no record, and edit on the record id otherwise. Only
        // edit registers the close callback, so a view form never writes back.
        if ("editknowledge".equalsIgnoreCase(operateKey)) {
            // 编辑，知识条目标记为空，弹出新增表单
            if (StringUtils.isBlank(knowledgeId)) {
                customParams.put("operation", "addNew");
                billShowParameter.setStatus(OperationStatus.ADDNEW);
            } else {
                // 编辑，知识条目不为空，弹出编辑表单
                customParams.put("operation", "edit");
                billShowParameter.setPkId(knowledgeId);
                billShowParameter.setStatus(OperationStatus.EDIT);
            }
            billShowParameter.setCloseCallBack(new CloseCallBack(this, KNOWLEDGE_INFO_CLOSECALLBACK_ACTIONID));
        } else if ("viewKnowledge".equalsIgnoreCase(operateKey)) {
            customParams.put("operation", "view");
            billShowParameter.setPkId(knowledgeId);
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        // 方便编辑界面获取值
        billShowParameter.setCustomParams(customParams);
        // Attaches a further plugin to the opened form by class name.
        billShowParameter.addCustPlugin("kd.ssc.task.formplugin.smartcs.InquiryBillAddKnowledgeInfoEditPlugin");
    }

    /**
     * 关闭回调事件
     * 
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Writes the knowledge info form's result into the row it was opened for.
        if (actionId.equals(KNOWLEDGE_INFO_CLOSECALLBACK_ACTIONID)) {
            Map<String, Object> returnDatas = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnDatas != null) {
                // returnData must carry pkId, rowIndex, areaId, subjectId, number and question.
                // rowIndex, number and question go through toString, so a missing one throws.
                Long knowledgeInfoId = (Long)returnDatas.get("pkId");
                int rowIndex = Integer.parseInt(returnDatas.get("rowIndex").toString());
                Long areaId = (Long)returnDatas.get("areaId");
                Long subjectId = (Long)returnDatas.get("subjectId");
                String number = returnDatas.get("number").toString();
                String question = returnDatas.get("question").toString();
                // Nothing changes when the returned pkId is null or 0.
                if (isNotNullOrZero(knowledgeInfoId)) {
                    IDataModel dataModel = this.getModel();
                    boolean isNeedSave = false;

                    Long curRowAreaId = 0L, curRowSubjectId = 0L, curRowKnowledgeInfoId = 0L;
                    String curNumber = "", curQuestion = "";
                    DynamicObject curRowArea = (DynamicObject)dataModel.getValue("area", rowIndex);
                    if (curRowArea != null) {
                        curRowAreaId = curRowArea.getLong("id");
                    }
                    DynamicObject curRowSubject = (DynamicObject)dataModel.getValue("subject", rowIndex);
                    if (curRowSubject != null) {
                        curRowSubjectId = curRowSubject.getLong("id");
                    }
                    curRowKnowledgeInfoId = (Long)dataModel.getValue("knowledge", rowIndex);
                    curNumber = (String)dataModel.getValue("knowledgenum", rowIndex);
                    curQuestion = (String)dataModel.getValue("knowledgename", rowIndex);

                    // The knowledge id is set only when the row has none, so an existing link is
                    // kept. Area, subject, number and name are overwritten whenever they are empty
                    // or differ from the returned values.
                    if (isNullOrZero(curRowKnowledgeInfoId)) {
                        this.getModel().setValue("knowledge", knowledgeInfoId, rowIndex);
                        isNeedSave = true;
                    }
                    // Example: row 2 has area 10, subject 20 and number K1, and the form returns
                    // area 10, subject 21 and number K1. Only the subject is rewritten, and
                    // isNeedSave turns true.
                    if (isNullOrZero(curRowAreaId) || !curRowAreaId.equals(areaId)) {
                        this.getModel().setValue("area", areaId, rowIndex);
                        isNeedSave = true;
                    }
                    if (isNullOrZero(curRowSubjectId) || !curRowSubjectId.equals(subjectId)) {
                        this.getModel().setValue("subject", subjectId, rowIndex);
                        isNeedSave = true;
                    }
                    if (StringUtils.isBlank(curNumber) || !curNumber.equals(number)) {
                        this.getModel().setValue("knowledgenum", number, rowIndex);
                        isNeedSave = true;
                    }
                    if (StringUtils.isBlank(curQuestion) || !curQuestion.equals(question)) {
                        this.getModel().setValue("knowledgename", question, rowIndex);
                        isNeedSave = true;
                    }

                    // A save runs only when some field changed. The grid is then refreshed so the
                    // new values show.
                    if (isNeedSave) {
                        // 保存
                        getView().invokeOperation("save");
                        // 更新单据体视图，防止感觉保存失败了
                        getView().updateView("knowledgeentry");
                    }
                }
            }
        } else if (actionId.equals(KNOWLEDGE_SUBJECT_QUICKADD_CLOSECALLBACK_ACTIONID)) {
            Map<String, Object> returnDatas = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnDatas != null) {
                // The subject quick-add form returns the new subject id and a row index. The id is
                // written into that row's subject, and the index is parsed from its text form.
                Object knowledgeSubjectId = returnDatas.get("pkId");
                Object rowIndex = returnDatas.get("rowIndex");
                if (knowledgeSubjectId != null) {
                    IDataModel dataModel = this.getModel();
                    int row = Integer.parseInt(rowIndex + "");
                    dataModel.setValue("subject", knowledgeSubjectId, row);
                }
            }
        }
    }

    /**
     * 关闭前
     * 
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String srcOperation = getPageCache().get(PARAM_INQUIRYBILL_OPERATION);
        // 问题递归新增且离开界面，删除未关联知识问答的行，并按知识问答同步知识领域与知识类目
        if ("addknowledge".equalsIgnoreCase(srcOperation)) {
            // Only add mode cleans up on close; other modes close without this save.
            IDataModel dataModel = this.getModel();

            DynamicObjectCollection knowledgeClcts = dataModel.getEntryEntity("knowledgeentry");
            List<Integer> deleteIndexes = new ArrayList<>(knowledgeClcts.size());
            for (int i = 0; i < knowledgeClcts.size(); i++) {
                DynamicObject knowledge = knowledgeClcts.get(i);
                Long knowledgeId = knowledge.getLong("knowledge");
                // Rows with no linked record are marked for deletion and are not synced.
                if (isNullOrZero(knowledgeId)) {
                    deleteIndexes.add(i);
                    continue;
                }

                DynamicObject dbKnowledgeInfo = null;
                // A failed load is logged with the id and the stack trace, and the row is left as
                // it is, so one bad record does not stop the close.
                try {
                    dbKnowledgeInfo = BusinessDataServiceHelper.loadSingle(knowledgeId, FORM_SOM_KNOWLEDGE_INFO,
                        "area, group");
                } catch (Exception ex) {
                    log.error("beforeClosed " + FORM_SOM_KNOWLEDGE_INFO + " loadSingle occur error, knowledgeId:"
                        + knowledgeId);
                    log.error("beforeClosed " + FORM_SOM_KNOWLEDGE_INFO + " loadSingle occur error, exception:"
                        + ExceptionUtils.getExceptionStackTraceMessage(ex));
                    continue;
                }
                // 知识问答已在别处被删除，不再同步该行
                if (dbKnowledgeInfo == null) {
                    // A record missing from the store leaves its row unsynced and not deleted.
                    continue;
                }

                Long areaId = 0L, subjectId = 0L;
                DynamicObject area = (DynamicObject)knowledge.get("area");
                if (area != null) {
                    areaId = area.getLong("id");
                }
                DynamicObject subject = (DynamicObject)knowledge.get("subject");
                if (subject != null) {
                    subjectId = subject.getLong("id");
                }
                // 方便清空值时调用
                getPageCache().put(CACHEKEY_CLICKROW_INDEX, i + "");
                // The cache is pointed at row i before any setValue because changing area fires
                // propertyChanged, and onAreaChanged reads the cached index, area and subject to
                // decide which row to touch.
                getPageCache().put(CACHEKEY_CLICKROW_AREA, areaId.toString());
                getPageCache().put(CACHEKEY_CLICKROW_SUBJECT, subjectId.toString());

                Long dbAreaId = dbKnowledgeInfo.getLong("area.id");
                Long dbSubjectId = dbKnowledgeInfo.getLong("group.id");
                // Area and subject are copied from the stored record whenever they differ from the
                // row, and the record's group field supplies the subject. Example: row area 10 and
                // stored area 12 sets the row's area to 12.
                if (!areaId.equals(dbAreaId)) {
                    dataModel.setValue("area", dbAreaId, i);
                }
                if (!subjectId.equals(dbSubjectId)) {
                    dataModel.setValue("subject", dbSubjectId, i);
                }
            }

            // Blank rows are removed at the ascending indexes collected above, inside a
            // beginInit/endInit bracket, and the bill is then saved.
            dataModel.beginInit();
            int[] deleteIndexesArray = new int[deleteIndexes.size()];
            for (int i = 0; i < deleteIndexes.size(); i++) {
                deleteIndexesArray[i] = deleteIndexes.get(i);
            }
            dataModel.deleteEntryRows("knowledgeentry", deleteIndexesArray);
            dataModel.endInit();

            getView().invokeOperation("save");
        }
    }

    /**
     * Confirm 确认框关闭事件
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the delete confirmation is handled, and only a Yes answer acts. On No the rows
        // stay, because beforeDeleteRow already cancelled the platform delete.
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), KNOWLEDGEENTRY_DELETE_ACTIONID)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 真删除，发送给服务端做
                List<Integer> deleteIndexes = getKnowledgeDeleteRowsFromCache();
                IDataModel dataModel = this.getModel();
                int[] deleteIndexesArray = new int[deleteIndexes.size()];
                dataModel.beginInit();
                // Each row's linked record is deleted remotely before any row is removed. Rows
                // whose knowledge id is null or 0 skip the call.
                for (int i = 0; i < deleteIndexes.size(); i++) {
                    deleteIndexesArray[i] = deleteIndexes.get(i);
                    DynamicObject deleteRow =
                        dataModel.getEntryRowEntity("knowledgeentry", deleteIndexes.get(i));
                    // 调用服务端删除知识条目
                    if (deleteRow != null) {
                        Long knowledgeId = deleteRow.getLong("knowledge");
                        if (isNotNullOrZero(knowledgeId)) {
                            ServiceResult<Void> serviceResult = invokeKnowledgeDeleteService(knowledgeId);
                            // On the first failed call, only the rows before it (the first i array
                            // entries) are removed. The bill is then saved, the grid refreshed and
                            // the service message shown; the failing row and the rows after it
                            // stay. Example: indexes [2,5,7] with a failure at 5 removes row 2
                            // only.
                            if (!serviceResult.getSuccess()) {
                                // 之前已在服务端删除的知识条目，同步删除其行并保存
                                dataModel.deleteEntryRows("knowledgeentry", Arrays.copyOf(deleteIndexesArray, i));
                                dataModel.endInit();
                                getView().invokeOperation("save");
                                getView().updateView("knowledgeentry");
                                getView().showErrorNotification(serviceResult.getMessage());
                                return;
                            }
                        }
                    }
                }
                // When every call succeeds, all selected rows are removed and the bill is saved.
                dataModel.deleteEntryRows("knowledgeentry", deleteIndexesArray);
                getModel().endInit();
                // 保存
                getView().invokeOperation("save");
                // 更新单据体视图，防止感觉保存失败了
                getView().updateView("knowledgeentry");
            }
        }
    }

    private ServiceResult<Void> invokeKnowledgeDeleteService(final Long knowledgeId) {
        // Calls deleteById on KnowledgeService of the ssc task app with the id, and parses the
        // JSON reply with fastjson into a ServiceResult whose success flag confirmCallBack checks.
        String jsonResult = (String)DispatchServiceHelper.invokeBizService("ssc", "task",
            "KnowledgeService", "deleteById", new Object[] {knowledgeId});
        return JSON.parseObject(jsonResult, ServiceResult.class);
    }

    /**
     * 从缓存中获取知识条目删除行标记信息
     * 
     * @return
     */
    private List<Integer> getKnowledgeDeleteRowsFromCache() {
        String deleteIndexes = getPageCache().get(CACHEKEY_KNOWLEDGE_DELETE_ROWS);
        // A blank or missing cache entry yields an empty list; otherwise the JSON list stored by
        // beforeDeleteRow is returned.
        if (StringUtils.isBlank(deleteIndexes)) {
            return new ArrayList<>();
        }
        return (List<Integer>)SerializationUtils.fromJsonString(deleteIndexes, List.class);
    }

    public static boolean isNullOrZero(Long longValue) {
        // Null is checked first, so the comparison with 0 never unboxes null.
        return longValue == null || longValue == 0;
    }

    public static boolean isNotNullOrZero(Long longValue) {
        return !isNullOrZero(longValue);
    }

    /**
     * 快速新增前，分别处理知识领域与知识类目
     *
     * @param beforeQuickAddNewEvent
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent beforeQuickAddNewEvent) {
        Object source = beforeQuickAddNewEvent.getSource();
        // The source is cast to BasedataEdit, and its key decides which field asked.
        BasedataEdit basedataEdit = (BasedataEdit)source;
        FormShowParameter formShowParameter = beforeQuickAddNewEvent.getShowParameter();

        String key = basedataEdit.getKey();
        if ("area".equals(key)) {
            // For area the platform's own quick-add goes ahead with the adjusted parameter.
            this.showAddAreaForm(formShowParameter);
        } else if ("subject".equals(key)) {
            // 知识类目基础资料，打开快速新增界面
            beforeQuickAddNewEvent.setCancel(true);
            // For subject the default quick-add is cancelled and a custom form is opened instead.
            this.showAddSubjectForm();
        }
    }

    /**
     * 显示新增知识领域界面
     * @param formShowParameter
     */
    private void showAddAreaForm(FormShowParameter formShowParameter) {
        // Only the caption and the modal open style change on the platform-supplied parameter.
        formShowParameter.setCaption(ResManager.loadKDString("知识领域", "KnowledgeAddEditPlugin_5", "fi-dhc-formplugin", new Object[]{}));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    }

    /**
     * 显示新增知识类目界面
     */
    private void showAddSubjectForm() {
        // Without a clicked row area the subject quick-add does nothing, and no tip is shown.
        String areaId = getPageCache().get(CACHEKEY_CLICKROW_AREA);
        if (StringUtils.isBlank(areaId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(FORM_SOM_KNOWLEDGE_INFO);
        formShowParameter.setCustomParam("operate", "addnew");
        formShowParameter.setCaption(ResManager.loadKDString("知识类目", "KnowledgeAddEditPlugin_3", "fi-dhc-formplugin", new Object[]{}));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The area id goes as the cached string, and the close callback registered next writes the
        // new subject into the row given in its return data.
        formShowParameter.setCustomParam("areaId", areaId);
        formShowParameter
            .setCloseCallBack(new CloseCallBack(this, KNOWLEDGE_SUBJECT_QUICKADD_CLOSECALLBACK_ACTIONID));
        formShowParameter.addCustPlugin("kd.ssc.task.formplugin.smartcs.InquiryBillAddKnowledgeSubjectEditPlugin");

        // 设置窗口宽高
        StyleCss css = getStyleCss();
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(formShowParameter);
    }

    /**
     * 获取窗口的宽高
     * @return
     */
    private StyleCss getStyleCss() {
        // Fixed 320 by 195 pixel size for the subject quick-add window.
        StyleCss css = new StyleCss();
        css.setWidth("320px");
        css.setHeight("195px");
        return css;
    }
}

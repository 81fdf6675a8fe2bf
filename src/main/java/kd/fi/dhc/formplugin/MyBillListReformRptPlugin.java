/*
 * Serves a report list of the user's bills. It builds a bill-type dropdown (the "billtype1" filter
 * column) from bill classification data and narrows that dropdown when a bill kind is chosen in
 * the common filter. It records in the page cache and in a per-user distributed cache whether the
 * last search came from a scheme filter, plus the bill IDs that filter matched. processRowData
 * enriches each page of rows with the current workflow handler, image status, bill and
 * reimbursement status and customized field values, querying once per bill type. Toolbar
 * operations open the image viewer or flowchart for the selected row, a bill-number hyperlink
 * opens the bill, and export keeps only selected rows. filterContainerInit must run before the
 * search handlers, because it fills commonFilterColumnList and the "allbill"/"l5bill" page-cache
 * entries they read.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.CustomBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.dhc.config.meta.CustomizedField;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.RequestBillTypeEnum;
import kd.fi.dhc.helper.SscImageServiceHelper;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.BillShowParameterUtil;
import kd.fi.dhc.util.FormValidationUtil;

public class MyBillListReformRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Replaced by the filter container's common filter columns in filterContainerInit. Until then
     * it is empty, so getL5CommonFilterColumn finds nothing and the search handlers leave the
     * bill-type dropdown alone.
     */
    private List<FilterColumn> commonFilterColumnList = new ArrayList<>(10);
    /**
     * Page-cache key holding the value of the first bill-type dropdown item, or null when the
     * dropdown has no items.
     */
    private static final String CK_BILLTYPE="billtype";
    /**
     * Page-cache key holding a JSON list of the bill kind IDs chosen in the common filter, or an
     * empty string when none are chosen; filterContainerBeforeF7Select reads it.
     */
    private static final String CK_BILLKIND="billkind";

    /**
     * Distributed-cache key prefix, suffixed with the current user ID, that holds "true" after a
     * scheme-filter search and "false" after a common-filter search or first init.
     */
    private static final String DISCK_ISSCHEMA="disschema";
    /**
     * Distributed-cache key prefix, suffixed with the current user ID, that holds the JSON set of
     * bill IDs matched by the last scheme filter, or an empty string when nothing matched.
     */
    private static final String DISCK_PKIDLIST="dispkidlist";
    private static Log log = LogFactory.getLog(MyBillListReformRptPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        AbstractGrid grid = (AbstractGrid)this.getControl("reportlistap");
        grid.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        model.getEntryEntity("reportlistap");
        List<DynamicObject> selectedRows = this.getSelectRows();
        // Document tracking up or down is cancelled before it runs when the selected row count
        // fails validation. The final false argument is passed through to the validation utility
        // unchanged.
        if (("doctrackup".equals(formOperate.getOperateKey()) || "doctrackdown".equals(formOperate.getOperateKey()))
                && (FormValidationUtil.isSelectRowsInvalid(this.getView(), selectedRows.size(), false))) {
            args.setCancel(true);
        }
    }

    // 获取选中行
    private List<DynamicObject> getSelectRows() {
        List<DynamicObject> selectedRows = new ArrayList<>(1);

        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        Map<String, Object> state  = reportList.getEntryState().getState();
        Object rowIndex = state.get("selRows");
        if (rowIndex instanceof List) {
            List<Object> rowIndexList = (List<Object>)rowIndex;
            IReportListModel reportModel = reportList.getReportModel();
            for (Object indexTmp : rowIndexList) {
                if (indexTmp instanceof Integer) {
                    Integer index = (Integer) indexTmp;
                    DynamicObject selectedRow = reportModel.getRowData(index);
                    selectedRows.add(selectedRow);
                }
            }
        }
        return selectedRows;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both branches act only after the operation succeeded, and both use the first selected
        // row after the same selection check.
        if ("viewimage".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                List<DynamicObject> selectedRows = this.getSelectRows();
                if (FormValidationUtil.isSelectRowsInvalid(this.getView(), selectedRows.size(), false)) {
                    return ;
                }
                // The grid row's "id" is the key of the dhc_mybilllist record, not the business
                // bill, so the bill ID and its form ID are looked up from that record.
                long id = selectedRows.get(0).getLong("id");
                String selectField=EntityField.buildSelectField(new String[]{"id", "billid", "bill.number","billnew.id"});

                DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist", selectField, new QFilter[]{new QFilter("id", QCP.equals, id)});
                if (dyo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("查看影像失败，无法获取单据ID。", "MyBillListPlugin_6", "fi-dhc-formplugin", new Object[0]));
                    return ;
                }
                String billId = dyo.getString("billid");
                String billType=dyo.getString("billnew.id");
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setBillId(billId);
                // The image service is asked for image info by bill ID alone. A null result means
                // no image was uploaded, and the user is told so instead of the viewer opening.
                ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
                if(imageInfoInside==null){
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MyBillListPlugin_7", "fi-dhc-formplugin", new Object[0]));
                    return ;
                }
                String imageNumber=imageInfoInside.getImageNo();

                SscImageServiceHelper.viewphoto(imageNumber,billId,billType,this.getView());
            }
        } else if ("viewflowchart".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                List<DynamicObject> selectedRows = this.getSelectRows();
                if (FormValidationUtil.isSelectRowsInvalid(this.getView(), selectedRows.size(), false)) {
                    return ;
                }
                long id = selectedRows.get(0).getLong("id");
                // The flowchart needs the bill's entity number (billnew.number) rather than the
                // form ID used for images.
                DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist", EntityField.buildSelectField(new String[]{"id", "billid", "billnew.number"}), new QFilter[]{new QFilter("id", QCP.equals, id)});
                if (dyo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("查看流程图失败，无法获取单据ID。", "MyBillListPlugin_0", "fi-dhc-formplugin", new Object[0]));
                    return ;
                }
                String billId = dyo.getString("billid");
                // Any exception raised while opening the flowchart is shown as the bill not being
                // in a workflow; nothing is logged.
                try{
                    String entityNumber=dyo.getString("billnew.number");
                    WorkflowServiceHelper.viewFlowchartWithEntityNumber(this.getView().getPageId(), entityNumber, billId);
                }catch (Exception ex){
                    this.getView().showTipNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "MyBillListPlugin_10", "fi-dhc-formplugin", new Object[0]));
                    return ;
                }
            }
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent args, ReportQueryParam queryParam) {
        super.filterContainerInit(args, queryParam);
        commonFilterColumnList=args.getCommonFilterColumns();
        if(!isOverClick()) {
            for (FilterColumn column : commonFilterColumnList) {
                CommonFilterColumn commonColumn = (CommonFilterColumn) column;
                String columnName = commonColumn.getFieldName();
                if (StringUtils.equals(columnName, "billtype1")) {
                    // Fills the dropdown from every classification. The same JSON is stored as
                    // "allbill" (the full list that scheme searches restore) and as "l5bill" (the
                    // current narrowed list, which starts out full).
                    iniL5Filter(commonColumn);
                    String cacheValue = SerializationUtils.toJsonString(commonColumn.getComboItems());
                    this.getPageCache().put("allbill", cacheValue);
                    this.getPageCache().put("l5bill", cacheValue);
                    String firstValue=null;
                    // The dropdown's own default is set to empty; only the first item's value is
                    // remembered under CK_BILLTYPE.
                    if (((CustomBaseDataFilterColumn)column).getComboItems().size()>0) {
                        firstValue = ((CustomBaseDataFilterColumn) column).getComboItems().get(0).getValue();
                    }
                    column.setDefaultValue("");
                    this.getPageCache().put(CK_BILLTYPE, firstValue);
                }else if(StringUtils.equals(columnName,"createtime")){
                    column.setDefaultValue("63");
                }
            }
            // After this, later init calls skip the defaults, and this user's scheme flag starts
            // out as "false".
            this.getPageCache().put("isoverclick","true");
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-dhc");
            cache.put(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId(),"false");

        }
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        log.info("【性能检查】导出前选中行过滤开始执行-------"+System.currentTimeMillis());
        ReportList billList = (ReportList)this.getView().getControl("reportlistap");
        ArrayList selRows =  (ArrayList)billList.getEntryState().get("selRows");
        if (!data.isEmpty() && selRows.size() > 0) {
            List<DynamicObject> filteredData = new ArrayList<>();
            for (DynamicObject dyo : data) {
                int fseq = (int)dyo.get("fseq");
                if (selRows.contains(fseq)) {
                    filteredData.add(dyo);
                }
            }
            if(!filteredData.isEmpty()){
                // The collection is changed in place (cleared, then refilled), since the caller
                // exports the same collection instance it passed in.
                data.clear();
                data.addAll(filteredData);
            }
        }
        log.info("【性能检查】导出前选中行过滤结束执行-------"+System.currentTimeMillis());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String key = args.getFieldName();
        if (key.contains("billtype")) {
            String selectedField="entryentity.billnew.number";
            String billKindJson=this.getPageCache().get(CK_BILLKIND);
            List<QFilter> qFilter=new ArrayList<>(1);
            if(StringUtils.isNotBlank(billKindJson)){
                List idList=SerializationUtils.fromJsonString(billKindJson,List.class);
                if(!idList.isEmpty()) {
                    qFilter.add(new QFilter("id", QCP.in, idList));
                }
            }
            // With no filters this query reads every classification. Each entry row yields one
            // number, so the "in" list may hold repeats.
            DynamicObjectCollection collections = QueryServiceHelper.query("dhc_billclassification", selectedField,qFilter.toArray(new QFilter[0]));

            List<String> billIdList=new ArrayList<>(10);
            for (DynamicObject dyo : collections) {
                billIdList.add(dyo.getString("entryentity.billnew.number"));
            }
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("id", QCP.in, billIdList));

        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-dhc");
        CommonFilterColumn l5column = getL5CommonFilterColumn(commonFilterColumnList);
        List<Map<String, List<Object>>> fastFilterValue = args.getSearchClickEvent().getFastFilterValues();
        if((fastFilterValue!=null)&&(fastFilterValue.size()>0)) {//快速过滤改变L5
            if (l5column != null) {
                this.rebuildL5FilterFromCache(l5column);
            }
        }
        Map<String, List<Object>> commonFilters = args.getCurrentCommonFilter();
        if (commonFilters != null) {
            cache.put(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId(),"false");//只要进入这个块，方案过滤一定无效
            this.getPageCache().put("isoverclick","true");//只要进入这个块，常规过滤一定有效
            List<Object> fieldName = commonFilters.get("FieldName");
            List<Object> value = commonFilters.get("Value");
            // Only the first field and its values are inspected, so a bill-kind filter takes
            // effect only when "billkind.id" is the first entry.
            if (fieldName != null && fieldName.size() > 0 && value != null && value.size() > 0 ) {
                String currentFieldName = (String) fieldName.get(0);
                if (StringUtils.equals(currentFieldName, "billkind.id")) { //常规过滤第一层过滤生效
                    List<Long> billkindLongId=new ArrayList<>(3);
                    for (Object obj :value) {
                        // Values are turned into text first, so a null value becomes "null" and is
                        // skipped along with blank ones. For example, values "101", null and ""
                        // yield the single ID 101.
                        String objTmp=obj+"";
                        if (!StringUtils.isBlank(objTmp) && (!StringUtils.equals("null", objTmp)  )) {
                            billkindLongId.add(Long.valueOf(objTmp));
                        }
                    }
                    if (!billkindLongId.isEmpty()) {
                        rebuildCommonFilter(billkindLongId, commonFilterColumnList);
                        this.getPageCache().put(CK_BILLKIND,SerializationUtils.toJsonString(billkindLongId));
                    } else {
                        rebuildCommonFilter(null, commonFilterColumnList);
                        this.getPageCache().put(CK_BILLKIND, "");
                    }
                    // After the dropdown changes, any bill type already chosen under the previous
                    // bill kind is cleared from the request and from the report query.
                    this.focusCommonFilter(args);
                } else if (l5column != null) {
                    this.rebuildL5FilterFromCache(l5column);
                }
            }
        } else if(l5column!=null){//高级过滤重构L5
            this.rebuildL5FilterReturnFromSchemeSerach(l5column);
            cache.put(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId(), "true");//只要进入这个块，方案过滤一定有效
            Set<Long> pkidList=analyzeSchemeSearchTmp(args);
            if(!pkidList.isEmpty()){
                String pkidStr= SerializationUtils.toJsonString(pkidList);
                cache.put(DISCK_PKIDLIST + RequestContext.get().getCurrUserId(),pkidStr);
            }else{
                cache.put(DISCK_PKIDLIST + RequestContext.get().getCurrUserId(), "");
            }
        }

    }

    /**
     * 解析方案过滤条件，返回符合条件的单据ID
     * @param args 过滤容器搜索事件参数
     * @return 单据ID集合
     */
    private Set<Long> analyzeSchemeSearchTmp(FilterContainerSearchClickArgs args){
        List<QFilter>  comQFilterList=new ArrayList<>(4);
        List<Map<String, List<Object>>> filterMap=args.getSearchClickEvent().getFilterValues().get("schemefilter");
        for(Map<String, List<Object>> map:filterMap){
            String fieldName=(String)map.get("FieldName").get(0);
            QFilter qFilter=args.getSearchClickEvent().getQFilter(fieldName);
            qFilter=analyzeComFilter(qFilter,fieldName);
            if(qFilter!=null) {
                comQFilterList.add(qFilter);
            }
        }
        List<QFilter> qFilters= args.getSearchClickEvent().getFilterParameter().getQFilters();
        for(QFilter qFilter:qFilters){
            // Filters whose value is a QEmptyValue are the only parameter filters carried over;
            // other parameter filters are dropped here.
            if(qFilter.getValue() instanceof QEmptyValue){
                String property=qFilter.getProperty();
                qFilter=analyzeComFilter(qFilter,property);

                comQFilterList.add(qFilter);
            }

        }
        return qryBillIdFromMyBill(comQFilterList);

    }

    /**
     * Returns null for a blank name or a null filter. Otherwise it ignores the passed name and
     * switches on the filter's own property: "applicant" and "company" become their ".name" paths,
     * and "billtype1.name"/"billtype1.id" become "billnew.name"/"billnew.id". Any other property
     * is returned untouched. The rename changes the filter in place and also reaches its nested
     * filters.
     */
    private  QFilter analyzeComFilter(QFilter qFilter,String filedName){
        // 将过滤字段映射为我的单据中的对应字段
        if(StringUtils.isBlank(filedName)||(qFilter==null)){
            return null;
        }
        String changeProperty="";
        filedName=qFilter.getProperty();
        if(StringUtils.equals("applicant",filedName)){
            changeProperty="applicant.name";
            qFilter.__setProperty(changeProperty);
            this.changeFilterProperty(qFilter,changeProperty);
        }else if(StringUtils.equals("company",filedName)){
            changeProperty="company.name";
            qFilter.__setProperty(changeProperty);
            this.changeFilterProperty(qFilter,changeProperty);

        }
        if(StringUtils.equals("billtype1.name",filedName)){
            changeProperty="billnew.name";
            qFilter.__setProperty("billnew.name");
            this.changeFilterProperty(qFilter,changeProperty);
        }
        if(StringUtils.equals("billtype1.id",filedName)){
            changeProperty="billnew.id";
            qFilter.__setProperty("billnew.id");
            this.changeFilterProperty(qFilter,changeProperty);
        }
        return qFilter;
    }

    /**
     * 同步修改嵌套过滤条件的属性
     */
    private void changeFilterProperty(QFilter qFilter,String changeProperty){

        List<QFilter.QFilterNest> innerQFilters=qFilter.getNests(true);
        for(QFilter.QFilterNest inFilter:innerQFilters){
            inFilter.getFilter().__setProperty(changeProperty);
        }

    }
    /**
     * 从我的单据获取所有单据ID
     */
    private Set<Long> qryBillIdFromMyBill(List<QFilter> comFilterList) {
        Set<Long> rtnSet=new HashSet<>(16);
        String selectField="billid";
        DynamicObjectCollection dyoCollection = QueryServiceHelper.query("dhc_mybilllist", selectField, comFilterList.toArray(new QFilter[0]));
        for(DynamicObject dyo:dyoCollection){
            rtnSet.add(dyo.getLong("billid"));
        }
        return rtnSet;
    }


    /**
     * cache中的单据类型复制到单据L5
     */
    private void rebuildL5FilterReturnFromSchemeSerach(CommonFilterColumn l5column){
        if(this.getPageCache().get("allbill")!=null) {
            List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(this.getPageCache().get("allbill"), ComboItem.class);
            l5column.setComboItems(l5ComboItem);
        }
    }

    /**
     * cache中的单据类型复制到单据L5
     */
    private void rebuildL5FilterFromCache(CommonFilterColumn l5column){
        if(this.getPageCache().get("l5bill")!=null) {
            List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(this.getPageCache().get("l5bill"), ComboItem.class);
            l5column.setComboItems(l5ComboItem);
        }
    }

    private void rebuildCommonFilter(List<Long> billkind, List<FilterColumn> filterColumnList) {
        CommonFilterColumn l5column = getL5CommonFilterColumn(filterColumnList);
        if (l5column != null) {
            // A null list (passed when no valid bill kind was parsed) restores the full list and
            // writes it back to "l5bill", so later fast-filter restores also show every bill type.
            if(StringUtils.isBlank(billkind)) {
                List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(this.getPageCache().get("allbill"), ComboItem.class);
                l5column.setComboItems(l5ComboItem);
                this.getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
            } else{
                rebuildL5Filter(l5column, billkind);
            }
        }
    }

    /**
     * 初始化单据L5的下拉列表
     * @param l5column L5单据类型过滤字段
     */
    private void iniL5Filter(CommonFilterColumn l5column) {

        this.setL5ColumnItems(l5column, null);
    }

    /**
     * @param l5column  对应过滤字段
     * @param billkind  业务大类ID列表
     */
    private void rebuildL5Filter(CommonFilterColumn l5column, List<Long> billkind) {

        QFilter[] qFilters = {new QFilter("id", QCP.in, billkind)};
        this.setL5ColumnItems(l5column, qFilters);
        this.getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
    }
    /**
     * Builds one dropdown item per distinct non-blank dentityid, keeping the first row seen: item
     * id is the dentityid, caption the name, value the number. For example, rows (A, n1), (A, n2),
     * (B, n3) give two items, A with value n1 and B with value n3. Rows with a blank dentityid are
     * skipped.
     */
    private void setL5ColumnItems(CommonFilterColumn l5column, QFilter[] qfilters) {
        String selectedField="entryentity.billnew.dentityid,entryentity.billnew.name,entryentity.billnew.number";
        DynamicObjectCollection collections = QueryServiceHelper.query("dhc_billclassification", selectedField,qfilters);
        List<ComboItem> l5ComboItem=new ArrayList<ComboItem>();
        List<String> billTypeIds=new ArrayList<>();
        for (DynamicObject dyo : collections) {
            String billTypeId = dyo.getString("entryentity.billnew.dentityid");
            String billNumber=dyo.getString("entryentity.billnew.number");
            String billName=dyo.getString("entryentity.billnew.name");
            if(StringUtils.isNotBlank(billTypeId)&&(!billTypeIds.contains(billTypeId))) {
                ComboItem item = new ComboItem();
                item.setId(billTypeId);
                item.setCaption(new LocaleString(billName));//给下拉列表项设置显示名称
                item.setValue(billNumber);
                l5ComboItem.add(item);
                billTypeIds.add(billTypeId);
            }
        }
        l5column.setComboItems(l5ComboItem);
    }

    /**
     * Scans every column and returns the last one named "billtype1", or null when there is none,
     * which includes the time before filterContainerInit has filled the list.
     */
    private CommonFilterColumn getL5CommonFilterColumn(List<FilterColumn> filterColumnList) {
        CommonFilterColumn l5column=null;
        for (FilterColumn column : filterColumnList) {
            CommonFilterColumn commonColumn = (CommonFilterColumn) column;
            if(StringUtils.equals(commonColumn.getFieldName(),"billtype1")) {
                l5column = commonColumn;
            }
        }
        return l5column;
    }

    /**
     * 聚焦常规过滤第二层下拉列表，将值置空。
     */
    private void focusCommonFilter(FilterContainerSearchClickArgs args) {//只聚焦第二层
        Map<String, List<Map<String, List<Object>>>> filterValues= args.getSearchClickEvent().getFilterValues();

        List<Map<String, List<Object>>> customFiterList=filterValues.get("customfilter");
        for(Map<String, List<Object>> filter:customFiterList){
            List<Object> fieldNames=filter.get("FieldName");
            if(fieldNames!=null&&!fieldNames.isEmpty()) {
                String fieldName = fieldNames.get(0).toString();
                if (StringUtils.equals("billtype1.id", fieldName)) {
                    filter.replace("Value", Collections.singletonList(""));
                }
            }
        }
        ReportQueryParam qryParam=this.getView().getQueryParam();
        List<FilterItemInfo> filterItemInfoList = qryParam.getFilter().getFilterItems();
        // The report query's filter item list is changed in place, so the removal affects the
        // view's stored query parameter.
        filterItemInfoList.removeIf((f) -> {
            return StringUtils.equals("billtype1.id", f.getPropName());
        });
    }
    private boolean isOverClick(){
        // True once filterContainerInit or a common-filter search has set the page-cache flag.
        return StringUtils.equals(this.getPageCache().get("isoverclick"),"true");
    }
    /**
     * Opens the business bill for a dhc_mybilllist row in edit status. A missing record, or a
     * blank form ID or bill ID, is reported as deleted data. If the utility returns no show
     * parameter, nothing is shown.
     */
    private void showBillForm(Long selectDataId) {
        DynamicObject selectBillData = this.getSelectBillData(selectDataId);
        if (selectBillData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("你选择的数据已删除。", "MyBillListPlugin_5", "fi-dhc-formplugin", new Object[0]));
            return;
        }
        String formId = selectBillData.getString("billnew.id");
        String billId=selectBillData.getString("billid");
        if (!StringUtils.isNotBlank(formId)||(!StringUtils.isNotBlank(billId))) {
            this.getView().showTipNotification(ResManager.loadKDString("你选择的数据已删除。", "MyBillListPlugin_5", "fi-dhc-formplugin", new Object[0]));
            return;
        }
        BillShowParameter parameter= BillShowParameterUtil.getBusBillShowParamter(formId,billId);
        if(parameter!=null) {
            parameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(parameter);
        }
    }

    private DynamicObject getSelectBillData(Long selectDataId) {
        return QueryServiceHelper.queryOne("dhc_mybilllist","billid,bill.number,billnew.name,billnew.id",  new QFilter[]{new QFilter("id", QCP.equals, selectDataId)});
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fielldName = args.getFieldName();
        if (StringUtils.equals(fielldName, "billnoshow")) {
            int index = args.getRowIndex();
            ReportList reportList=this.getControl("reportlistap");
            DynamicObject selectRow = reportList.getReportModel().getRowData(index);
            Long selectid = selectRow.getLong("id");
            this.showBillForm(selectid);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Map<String, String> billInfoMap = new HashMap<>(22);
        for(DynamicObject dyo : rowData){
            String billId=dyo.getString("billid");
            if(StringUtils.isNotBlank(billId)){
                String billType=dyo.getString("billtypeno");
                billInfoMap.put(billId, billType);
            }
            dyo.getString("billtypeno");
        }
        if(billInfoMap.size()>0){
            List<String> billIdList=new ArrayList<>(billInfoMap.keySet());
            try{
                log.info("设置当前处理人："+System.currentTimeMillis());
                this.setNextAuditor(rowData,billIdList);
                log.info("实时更新影像状态："+System.currentTimeMillis());
                this.updateBillImageStatus(rowData,billIdList);
                Map<String,List<String>> reorgData=this.orgBillBaseBillType(billInfoMap);
                log.info("实时更新单据状态与报账状态："+System.currentTimeMillis());
                this.updateBillStatus(rowData,reorgData);
                log.info("实时更新动态字段："+System.currentTimeMillis());
                this.showCustomizedField(rowData,reorgData);

            }catch (Exception e){
                log.error("MyBillListReformRptPlugin.processRowData数据更新失败",e);
                this.getView().showMessage(ResManager.loadKDString("数据查询失败，请联系管理员查看系统日志。", "MyBillListPlugin_8", "fi-dhc-formplugin", new Object[0]));
            }
        }
    }

    /**
     * For each bill-type group it queries that type's customized source fields, keyed by bill ID,
     * and then copies the non-null values onto matching rows under each field's customized column
     * ID.
     */
    private void showCustomizedField(DynamicObjectCollection rowData, Map<String,List<String>> reorgData) {
        Map<String, Map<String, Object>> custFieldValueMap = new HashMap<>(200);
        FieldMapService service = new FieldMapServiceImpl();
        List<CustomizedField> customizedColumList = service.getAllCustomizedField();
        if (customizedColumList == null || customizedColumList.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : reorgData.entrySet()) {
            String billType = entry.getKey();
            List<String> billIds = entry.getValue();
            List<Long> billIdList = this.transformIdList(billIds);
            List<String> customizedFieldList = service.getAllCusFieldByBillType(billType, customizedColumList);
            String selectField =  getCustomSelectField(customizedFieldList);
            if (StringUtils.isBlank(selectField)) {
                continue;
            }
            selectField=EntityField.buildSelectField(new String[]{"id", selectField});
            QFilter[] qryFilters = new QFilter[]{new QFilter("id", QCP.in, billIdList)};
            // The bill type string is used directly as the entity to query, and each bill's id,
            // turned into text, must match the row's "billid" text for the values to land.
            DynamicObjectCollection queryData = QueryServiceHelper.query(billType, selectField, qryFilters);

            for (DynamicObject dyo : queryData) {
                String billId = String.valueOf(dyo.get("id"));
                int size=customizedFieldList.size();
                Map<String, Object> childMap = new HashMap<>(size);
                for (int i = 0; i < size; i++) {
                    // Source fields are paired with target columns by position, so the service's
                    // per-type list must keep the same order as the full customized field list.
                    String custFieldId = customizedColumList.get(i).getCustomizedFieldId();
                    String custField = customizedFieldList.get(i);
                    if(StringUtils.isBlank(custField) || StringUtils.isBlank(custFieldId)){
                        continue;
                    }
                    // "requestbilltype" holds a code that is replaced by its display name from
                    // RequestBillTypeEnum for this bill type; other fields are copied as read.
                    if(custField.equals("requestbilltype")){
                        String custFieldValue = dyo.getString(custField);
                        childMap.put(custFieldId,RequestBillTypeEnum.getTypeByValAndBillType(custFieldValue,billType).getName());
                    }else{
                        Object custFieldValue = dyo.get(custField);
                        childMap.put(custFieldId, custFieldValue);
                    }
                }
                custFieldValueMap.put(billId, childMap);
            }
        }

        for (DynamicObject dyo : rowData) {
            String billId=dyo.getString("billid");
            if(StringUtils.isBlank(billId)){
                continue;
            }
            Map<String,Object>childMap=custFieldValueMap.get(billId);
            if(childMap!=null){
                for (Map.Entry<String, Object> entry : childMap.entrySet()) {
                    String custFieldId = entry.getKey();
                    Object custFieldValue = entry.getValue();
                    // Null values are skipped, so a row keeps whatever it already had in that
                    // column.
                    if(custFieldValue!=null){
                        dyo.set(custFieldId,custFieldValue);
                    }
                }
            }
        }




    }

    /**
     * Joins the non-blank field names with commas. For example, "a", "", "b", "" builds "a,b," and
     * the trailing comma is cut, giving "a,b". It returns null for a null or empty list and ""
     * when every name is blank, and the caller skips the type in both cases.
     */
    private String getCustomSelectField(List<String> customizedFieldList) {
        if (customizedFieldList == null || customizedFieldList.size() == 0) {
            return null;
        }
        StringBuilder selectFieldBuilder = new StringBuilder();
        int size = customizedFieldList.size();
        for (int i = 0; i < size; i++) {
            String cusField = customizedFieldList.get(i);
            if (StringUtils.isNotBlank(cusField)) {
                selectFieldBuilder.append(cusField);
                if (i < size - 1) {
                    selectFieldBuilder.append(',');
                }
            }
        }
        String selectField=selectFieldBuilder.toString();
        if(selectField.endsWith(",")){
            selectField= selectField.substring(0,selectField.length()-1);
        }
        return selectField;
    }

    /**
     * Reads the image states for all bill IDs in one query. When a bill has several mapping rows,
     * the last non-blank state wins. Rows without a state keep their current "imagestatusshow".
     */
    private void updateBillImageStatus(DynamicObjectCollection rowData, List<String> billIdList) {
        QFilter[] qFilters = new QFilter[]{new QFilter("billid", QCP.in, billIdList)};
        String selectField = "billid,imagestate";
        DynamicObjectCollection qryResult = QueryServiceHelper.query("task_billimagemap", selectField, qFilters);
        Map<String, String> billImageStatusMap = new HashMap<>(200);
        for (DynamicObject dyo : qryResult) {
            String billId = dyo.getString("billid");
            if (StringUtils.isNotBlank(billId)) {
                String billImageStatus = dyo.getString("imagestate");
                if (StringUtils.isNotBlank(billImageStatus)) {
                    billImageStatusMap.put(billId, billImageStatus);
                }
            }
        }

        for (DynamicObject dyo : rowData) {
            String billId = dyo.getString("billid");
            if (StringUtils.isBlank(billId)) {
                continue;
            }
            String billImageStatus = billImageStatusMap.get(billId);
            if (StringUtils.isNotBlank(billImageStatus)) {
                dyo.set("imagestatusshow", billImageStatus);
            }
        }
    }

    /**
     * For each bill type that has a status field, queries the current status value and turns it
     * into a display name and a reimbursement status using the service's status maps. Bill types
     * without a status field are skipped, and rows get a value only where one was found.
     */
    private void updateBillStatus(DynamicObjectCollection rowData,Map<String,List<String>> reorgData ) {
        Map<String, String> billStatusMap = new HashMap<>(200);
        Map<String, String> reimbuStatusMap = new HashMap<>(200);
        FieldMapService service = new FieldMapServiceImpl();
        for (Map.Entry<String, List<String>> entry : reorgData.entrySet()) {
            String billType = entry.getKey();
            List<String> billIds = entry.getValue();
            String billStatusField = service.getBillStatusField(billType);
            if (StringUtils.isBlank(billStatusField) ) {
                continue;
            }
            List<Long> billIdList = this.transformIdList(billIds);
            QFilter[] qryFilters = new QFilter[]{new QFilter("id", QCP.in, billIdList)};
            String selectField=EntityField.buildSelectField(new String[]{"id", billStatusField});
            DynamicObjectCollection queryData = QueryServiceHelper.query(billType, selectField, qryFilters);
            List<Map<String, String>> statusMapList = service.getStatusMapList(billType);
            // Index 0 of the service's list is the map used for reimbursement status and index 1
            // the one used for status names; a null list passes null maps on to the service.
            Map<String, String> statusMap = statusMapList == null ? null : statusMapList.get(0);
            Map<String, String> statusNameMap = statusMapList == null ? null : statusMapList.get(1);


            for (DynamicObject dyo : queryData) {
                String billId = String.valueOf(dyo.get("id"));
                String billStatusValue = String.valueOf(dyo.get(billStatusField));
                if (!StringUtils.isNotBlank(billStatusValue)) {
                    continue;
                }
                String billStatusName = service.getBillStatusName(statusNameMap, billStatusValue);
                if (StringUtils.isNotBlank(billStatusName)) {
                    billStatusMap.put(billId, billStatusName);
                }
                String reimStatus = service.getRemiStatus(statusMap, billStatusValue);
                if (StringUtils.isNotBlank(reimStatus)) {
                    reimbuStatusMap.put(billId, reimStatus);
                }
            }
        }
        for (DynamicObject dyo : rowData) {
            String billId = dyo.getString("billid");
            if (StringUtils.isBlank(billId)) {
                continue;
            }
            String billStatus = billStatusMap.get(billId);
            if (StringUtils.isNotBlank(billStatus)) {
                dyo.set("billstatus", billStatus);
            }
            String reimStatus = reimbuStatusMap.get(billId);
            if (StringUtils.isNotBlank(reimStatus)) {
                dyo.set("reimstashow", reimStatus);
            }
        }
    }

    /**
     * Groups bill IDs by bill type. For example, {1: "A", 2: "B", 3: "A"} gives A -> [1, 3] and B
     * -> [2]. Bills with a blank type are dropped, so they get no status or customized fields.
     */
    private Map<String,List<String>> orgBillBaseBillType( Map<String, String> billInfoMap ) {
        Map<String,List<String>> rtnData=new HashMap<>(200);
        for (Map.Entry<String, String> entry : billInfoMap.entrySet()) {
            String billId = entry.getKey();
            String billType = entry.getValue();
            if (StringUtils.isBlank(billType)) {
                continue;
            }
            List<String> billIdList = rtnData.get(billType);
            if (billIdList == null) {
                billIdList = new ArrayList<>(1);
                billIdList.add(billId);
                rtnData.put(billType, billIdList);
            } else {
                billIdList.add(billId);
            }
        }
        return rtnData;

    }
    /**
     * 设置当前处理人
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
        Map<String, String> auditorsNameMap = getNextAuditor(pkId);
        collection.forEach(v -> {
            String pkIdTemp = String.valueOf(v.get("billid"));
            try {
                v.set("currentdealer", auditorsNameMap.get(pkIdTemp) == null ? "" : auditorsNameMap.get(pkIdTemp));
            } catch (Exception e) {
                log.error("下一步审批人字段在列表中不存在", e);
            }
        });
    }

    /**
     * 根据单据的pkid获取单据当前处理人
     */
    private Map<String, String> getNextAuditor(List<String> pkIds) {
        Map<String, String> nodeMap = new HashMap<>(20);
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);

        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = allPro.get(pkid);
            node.forEach(e -> {
                String nodeStr = e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                if (auditor != null && !"".equals(auditor.trim())) {
                    nodeStr += (" / " + auditor);
                }
                // For example, node "Manager approval" with participant "Finance" gives 16 + 3 + 7
                // = 26 characters and is kept whole; one more character would be cut off.
                if (nodeStr.length() > 26) {
                    nodeStr = nodeStr.substring(0, 26);

                }
                nodeMap.put(pkid, nodeStr);
            });

        }

        return nodeMap;
    }
    /**
     * Converts text IDs to longs in order, returning an empty list for null or empty input. A
     * non-numeric ID throws NumberFormatException, which ends in processRowData's catch.
     */
    private List<Long> transformIdList(List<String> ids) {
        if ((ids == null) || (ids.isEmpty())) {
            return new ArrayList<>();
        } else {
            List<Long> idList =new ArrayList<>(ids.size());
            for(String id:ids){
                idList.add(Long.valueOf(id));
            }
            return idList;
        }
    }

}

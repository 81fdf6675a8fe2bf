/*
 * Feeds a report that lists the rows of dhc_mybilllist created by or applied for by the current
 * user, fetched in createtime batches. queryBatchBy reads the createtime range from the filter
 * items and cuts it into consecutive date windows, one per batch row. It also resets a per-user
 * row counter in the distributed cache. For each batch, query joins the fast-filter, report-filter
 * and current-user conditions with that window's bounds, runs the query newest first, and adds the
 * rows found to the counter. getColumns appends one text column per customized field.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.config.meta.CustomizedField;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.DateUtil;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * 抓取一个用户的单据
 */
public class RptMyBillShowPlugin extends AbstractReportListDataPlugin {
    
    /**
     * Prefix of the per-user cache key whose value selects how transformReportQryParam reads the
     * report filter.
     */
    private static final String DISCK_ISSCHEMA = "disschema";
    
    
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        
        // Resets the counter before any batch runs, so the total that putCountCache builds up
        // covers only this report run.
        DhcDistributeCache.put("cache_my_list_query_count" + RequestContext.get().getCurrUserId(), 0);
        Long currentUserId = RequestContext.get().getCurrUserId();
        List<QFilter> queryFilterList = this.getQFilters(queryParam);
        QFilter curUserFilter = new QFilter("creator", "=", currentUserId).or(
                new QFilter("applicant", "=", currentUserId));
        // 创建人或申请人为当前用户
        queryFilterList.add(curUserFilter);
        
        //获取批量条件
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        // Each row of the built data set is one [beginDate, endDate) window over createtime, and
        // the report calls query once per window.
        DataSetBuilder dataSetBuilder = this.getDataSetBuilder(filterItems);
        DataSet dataSet = dataSetBuilder.build();
        
        IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        // One window per batch, which is why getBatchDateQFilter reads only the first row of the
        // current batch.
        byBatchInfo.setCountPerBatch(1);
        
        return dataSet;
    }
    
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        // 获取表格栏所需字段
        
        String fixedField = this.getFixedSelectField();
        Long currentUserId = RequestContext.get().getCurrUserId();
        List<QFilter> queryFilterList = this.getQFilters(reportQueryParam);
        QFilter curUserFilter = new QFilter("creator", "=", currentUserId).or(
                new QFilter("applicant", "=", currentUserId));
        // 创建人或申请人为当前用户
        queryFilterList.add(curUserFilter);
        
        //获取批量条件
        IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
        // The report filter's own createtime items stay in the list, so the window only narrows
        // the chosen range.
        List<QFilter> dateQFilter = this.getBatchDateQFilter(byBatchInfo);
        queryFilterList.addAll(dateQFilter);
        
        // Rows are ordered newest first only within the current window.
        DataSet dataSet = QueryServiceHelper.queryDataSet("RptMyBillShowPlugin.fixedQry",
                "dhc_mybilllist", fixedField, queryFilterList.toArray(new QFilter[0]), "createtime desc");
        
        // The count is taken before returning, and the returned data set is the uncounted
        // original.
        this.putCountCache(dataSet);
        
        return dataSet;
    }
    
    /**
     * 获取匹配条件
     */
    private List<QFilter> getQFilters(ReportQueryParam reportQueryParam) {
        // Fast-filter conditions come first, then the report-filter conditions.
        List<QFilter> qFilterList = new ArrayList<>(2);
        qFilterList.addAll(this.transFastFilterFromParam(reportQueryParam));
        qFilterList.addAll(this.transformReportQryParam(reportQueryParam));
        return qFilterList;
    }
    
    
    /**
     * 快速过滤条件
     */
    private List<QFilter> transFastFilterFromParam(ReportQueryParam reportQueryParam) {
        List<QFilter> qFilterList = new ArrayList<>(3);
        FastFilter fastFilter = reportQueryParam.getFilter().getFastFilter();
        if (fastFilter == null) {
            return qFilterList;
        }
        
        List<Map<String, List<Object>>> fastFilterValue = fastFilter.getFastFilter();
        if (fastFilterValue == null) {
            return qFilterList;
        }
        
        // 遍历所有过滤的字段
        for (Map<String, List<Object>> eachFilterValue : fastFilterValue) {
            QFilter qFilter = null;
            List<Object> fieldNameList = eachFilterValue.get("FieldName");
            List<Object> valueList = eachFilterValue.get("Value");
            boolean isFirstConnection = true;
            for (Object nameTmp : fieldNameList) {
                String name = (String) nameTmp;
                // Any field name containing billtype is searched through bill.name instead.
                if (name.contains("billtype")) {
                    name = "bill.name";
                }
                for (Object valueTmp : valueList) {
                    String value = (String) valueTmp;
                    // Blank values are skipped, so an entry with only blank values adds no filter.
                    // Example: names [billno, billsubject] with value abc give billno like %abc%
                    // OR billsubject like %abc%.
                    if (StringUtils.isNotBlank(value)) {
                        value = "%" + value + "%";
                        if (isFirstConnection) {
                            qFilter = new QFilter(name, "like", value);
                            isFirstConnection = false;
                        } else if (qFilter != null) {
                            qFilter = qFilter.or(new QFilter(name, "like", value));
                        }
                    }
                }
            }
            if (qFilter != null) {
                qFilterList.add(qFilter);
            }
        }
        
        return qFilterList;
    }
    
    private List<QFilter> transformReportQryParam(ReportQueryParam param) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-dhc");
        String isSchemaSearch = (String) cache.get(RptMyBillShowPlugin.DISCK_ISSCHEMA + RequestContext.get().getCurrUserId());
        // Only the exact text true selects the saved-filter path; a missing or different value
        // falls back to the filter items.
        if (StringUtils.equals(isSchemaSearch, "true")) {
            List<QFilter> qFilters = param.getFilter().getQFilters();
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                // analyzeComFilter returns null for a filter with a blank property, and that null
                // is still added to the list.
                qFilter = this.analyzeComFilter(qFilter, property);
                qFilterList.add(qFilter);
            }
        } else {
            List<FilterItemInfo> filterItemInfoList = param.getFilter().getFilterItems();
            for (FilterItemInfo filterItemInfo : filterItemInfoList) {
                String propName = filterItemInfo.getPropName();
                if (StringUtils.isNotBlank(propName)) {
                    String compareType = filterItemInfo.getCompareType();
                    Object propValue = filterItemInfo.getValue();
                    if (propName.contains("billtype")) {
                        if (propValue != null && StringUtils.isNotBlank(compareType)) {
                            // Example: billtype1.id becomes billnew1.id and then billnew.id;
                            // billtype.name becomes billnew.name.
                            String property = propName.replace("billtype", "billnew");
                            property = property.replace("billnew1", "billnew");
                            qFilterList.add(new QFilter(property, compareType, propValue));
                        }
                    } else {
                        // Company and applicant are compared by their name field rather than their
                        // id.
                        if (propName.equals("company") && propValue != null && StringUtils.isNotBlank(compareType)) {
                            qFilterList.add(new QFilter("company.name", compareType, propValue));
                        } else if (propName.equals("applicant") && propValue != null && StringUtils.isNotBlank(compareType)) {
                            qFilterList.add(new QFilter("applicant.name", compareType, propValue));
                        } else if (propValue != null && StringUtils.isNotBlank(compareType)) {
                            qFilterList.add(new QFilter(propName, compareType, propValue));
                        }
                    }
                }
            }
        }
        
        return qFilterList;
    }
    
    /**
     * 将申请人、公司、单据类型的过滤字段改为按名称或新单据字段查询
     */
    private QFilter analyzeComFilter(QFilter qFilter, String filedName) {
        
        // The parameter only serves this blank check; the property is read again from the filter
        // itself below.
        if (StringUtils.isBlank(filedName) || qFilter == null) {
            return null;
        }
        String changeProperty = "";
        filedName = qFilter.getProperty();
        // Only an exact property match is rewritten, so each filter gets at most one of the four
        // renames and any other property is left as it is.
        if (StringUtils.equals("applicant", filedName)) {
            changeProperty = "applicant.name";
            qFilter.__setProperty(changeProperty);
            this.changeFilterProperty(qFilter, changeProperty);
        } else if (StringUtils.equals("company", filedName)) {
            changeProperty = "company.name";
            qFilter.__setProperty(changeProperty);
            this.changeFilterProperty(qFilter, changeProperty);
        }
        
        if (StringUtils.equals("billtype1.name", filedName)) {
            changeProperty = "billnew.name";
            qFilter.__setProperty("billnew.name");
            this.changeFilterProperty(qFilter, changeProperty);
        }
        
        if (StringUtils.equals("billtype1.id", filedName)) {
            changeProperty = "billnew.id";
            qFilter.__setProperty("billnew.id");
            this.changeFilterProperty(qFilter, changeProperty);
        }
        return qFilter;
    }
    
    private void changeFilterProperty(QFilter qFilter, String changeProperty) {
        // Every nested filter returned by getNests(true) gets the same property as the outer
        // filter.
        List<QFilter.QFilterNest> innerQFilters = qFilter.getNests(true);
        for (QFilter.QFilterNest inFilter : innerQFilters) {
            inFilter.getFilter().__setProperty(changeProperty);
        }
        
    }
    
    /**
     * 获取单据中字段
     */
    private String getFixedSelectField() {
        // The aliases expose billnew.id as billtypeno and a second copy of billno as billnoshow.
        return EntityField.buildSelectField(new String[] { "id", "billid", "billno", "billkind.name", "bill.name",
            "billsubject", "amount", "reimbursestatus", "billstatusext", "imagestatus", "currentdealer",
            "applicant.name", "createtime", "company.name", "bill.number", "currency",
            "billnew.name", "billnew.id billtypeno", "billno billnoshow" });
    }
    
    /**
     * 增加自定义字段
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FieldMapService service = new FieldMapServiceImpl();
        
        // Fields missing either a name or an id are skipped, so every added column has a caption
        // and a key.
        List<CustomizedField> customizedFiledList = service.getAllCustomizedField();
        for (CustomizedField field : customizedFiledList) {
            String fieldName = field.getCustomizedFieldName();
            String fieldNo = field.getCustomizedFieldId();
            if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldNo)) {
                columns.add(createColumn(new LocaleString(fieldName), fieldNo));
            }
        }
        // The list, now holding the extra columns, is passed to the base class.
        return super.getColumns(columns);
    }
    
    private ReportColumn createColumn(LocaleString caption, String fieldKey) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType("text");
        column.setWidth(new LocaleString("160px"));
        return column;
    }
    
    private DataSetBuilder getDataSetBuilder(List<FilterItemInfo> filterItems) {
        Date startDate = null;
        Date endDate = null;
        
        // Only createtime items with >= or < set the range; if several match, the last one wins.
        for (FilterItemInfo filter : filterItems) {
            String property = filter.getPropName();
            String cp = filter.getCompareType();
            
            if (property.equals("createtime") && cp.equals(">=")) {
                startDate = (Date) filter.getValue();
            } else if (property.equals("createtime") && cp.equals("<")) {
                endDate = (Date) filter.getValue();
            }
        }
        
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("beginDate", DateType.DateType),
            new Field("endDate", DateType.DateType) });
        DataSetBuilder dataSetBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        
        // 以天为单位
        Calendar calendar = new GregorianCalendar();
        // The day count between the two dates sets the window size.
        Integer count = (int) DateUtil.getDistanceOfTwoDate(startDate, endDate);
        // 以5天为一组
        int times = 5;
        // Example: 600 days gives floorDiv(600, 60) = 10-day windows, about 60 batches. At 300
        // days or fewer the window stays at 5 days, and 301 days also gives 5.
        if (count > 300) {
            // 天数超过300时，间隔为天数/60
            times = Math.floorDiv(count, 60);
        }
        
        // Each step starts again from startDate plus i days, and 99999 days caps the loop.
        for (int i = 0; i < 99999; i = i + times) {
            calendar.setTime(startDate);
            calendar.add(Calendar.DATE, i);
            Date dayBeginDate = calendar.getTime();
            calendar.add(Calendar.DATE, times);
            Date dayEndDate = calendar.getTime();
            // Example with 5-day windows over 12 days: [0,5], [5,10], then [10,12] clipped to
            // endDate. Over 10 days the third start equals endDate, so no empty window is added.
            // The test is an exact match down to the millisecond.
            if (dayBeginDate.compareTo(endDate) == 0) {
                break;// 到达结束日期跳出循环
            } else if (dayEndDate.after(endDate)) {
                dataSetBuilder.append(new Object[] { dayBeginDate, endDate });// 如果超过结束日期，只到结束日期即可
                break;
            }
            dataSetBuilder.append(new Object[] { dayBeginDate, dayEndDate });
        }
        
        return dataSetBuilder;
    }
    
    private List<QFilter> getBatchDateQFilter(IReportBatchQueryInfo byBatchInfo) {
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        List<QFilter> dateQFilter = new ArrayList<>(2);
        // With one row per batch, the first row holds the whole window.
        Row currentBatchRow = currentBatchRows.get(0);
        Date beginDate = currentBatchRow.getDate("beginDate");
        Date endDate = currentBatchRow.getDate("endDate");
        // The start is inclusive and the end exclusive, so a bill exactly at day 5 falls only in
        // [5,10], not in [0,5].
        dateQFilter.add(new QFilter("createtime", ">=", beginDate));
        dateQFilter.add(new QFilter("createtime", "<", endDate));
        return dateQFilter;
    }
    
    /**
     * 将本批次查询的行数累加到缓存中的总数
     */
    private void putCountCache(DataSet dataSet) {
        // Counting is done on a copy so the data set returned to the report is left unread.
        DataSet copy = dataSet.copy();
        
        Integer rowCount = copy.count("id", false);
        String countStr = DhcDistributeCache.get("cache_my_list_query_count" + RequestContext.get().getCurrUserId());
        Integer count = 0;
        // A missing or blank cached value counts as 0.
        if (StringUtils.isNotBlank(countStr)) {
            count = Integer.valueOf(countStr);
        }
        count += rowCount;
        // Batches with no rows skip the cache write, leaving the total unchanged.
        if (rowCount > 0) {
            DhcDistributeCache.put("cache_my_list_query_count" + RequestContext.get().getCurrUserId(), count);
        }
    }
}

/*
 * Scheduled task that brings the bill status stored in dhc_mybilllist rows with reimbursestatus 0
 * or 1 in line with the current status of each referenced bill. Each run first loads, from
 * dhc_billmapping, each form type's status field key, its status names and its
 * status-to-reimbursement mapping into billStatusFieldMap. It then reads up to 100000 list rows
 * after an id cursor kept in DhcDistributeCache and groups them by form type. buildHandleData
 * resolves each group in chunks of 5000, collecting update parameter arrays and the ids of rows
 * whose bill no longer exists. Updates run as one JDBC batch and deletions go through
 * DeleteServiceHelper, after which the cursor either advances or resets to 0.
 */
package kd.fi.dhc.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.constant.EntityField;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * 当报销的单据状态改变时，更新我的报销列表中对应的状态
 *
 */
public class StatusUpdateScheduler extends AbstractTask {
    private static final Log log = LogFactory.getLog(StatusUpdateScheduler.class);
    /**
     * Algorithm key passed to every queryDataSet call in this class.
     */
    private static final String ALGO_KEY = "fi.dhc.StatusUpdateScheduler";
    /**
     * Cache key holding, between runs, the last dhc_mybilllist id processed.
     */
    private static final String CK_PAGE_INDEX = "statusUpdateSch";
    /**
     * Page size per run; reading fewer rows than this is taken to mean the end of the table was
     * reached.
     */
    private static final int ONCE_SIZE = 100000;

    private final static QFilter[] FILTERS = new QFilter[]{
            new QFilter("reimbursestatus", "in", new String[]{"0", "1"})};
    /**
     * billnew.id is used as the form type's entity number, both as the grouping key and as the
     * entity queried in buildHandleData.
     */
    private static final String SELECT_FIELDS = EntityField.buildSelectField(new String[]{
            "id",
            "billid",
            "bill.number",
            "billnew.id",
            "billstatus"
    });

    /**
     * Parameter order matches the 4-element arrays built in buildHandleData: status value,
     * reimbursement status, status name, then list row id.
     */
    private static final String UPDATE_SQL = "update t_dhc_mybilllist SET fbillstatus = ?,freimbursestatus = ?,fbillstatusext = ?  where fid = ?";

    /**
     * 各类型表单单据状态字段Map<表单number,单据状态字段以及状态值>
     */
    private final Map<String, BillStatusFieldStructure> billStatusFieldMap;

    public StatusUpdateScheduler() {
        this.billStatusFieldMap = new HashMap<>(64);
    }


    /**
     * The map must be prepared first, because buildHandleData skips any form type that has no
     * entry or no status field key.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        prepareBillStatusFieldMap();
        synBillStatus();
    }

    /**
     * 同步单据状态
     */
    private void synBillStatus() {
        // On the first run the cursor is absent, so it starts at 0 and is seeded in the cache.
        Long lastId = DhcDistributeCache.get(CK_PAGE_INDEX, Long.class);
        if (lastId == null) {
            lastId = 0L;
            DhcDistributeCache.put(CK_PAGE_INDEX, 0);
        }

        // Counts rows read this run; the count is compared with ONCE_SIZE at the end to decide the
        // cursor.
        int size = 0;
        Map<String, List<BillDataStructure>> billDataMap = new HashMap<>(32);
        // Both lists accumulate across all form types and are written only once, after every group
        // is resolved.
        List<Object[]> updateDataList = new ArrayList<>(5000);
        List<Object> deleteDataIds = new ArrayList<>(500);

        // Rows come in ascending id order after lastId, capped at ONCE_SIZE, so lastId ends up as
        // the largest id read.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, "dhc_mybilllist",
                SELECT_FIELDS, new QFilter[]{FILTERS[0], new QFilter("id", ">", lastId)}, "id",
                0, ONCE_SIZE)) {
            for (Row row : ds) {
                size++;
                lastId = row.getLong("id");
                String billType = row.getString("billnew.id");
                BillDataStructure dataStructure = new BillDataStructure();
                dataStructure.setId(row.getLong("id"));
                dataStructure.setBillId(row.getLong("billid"));
                dataStructure.setStatus(row.getString("billstatus"));

                List<BillDataStructure> list = billDataMap.computeIfAbsent(billType, k -> new ArrayList<>(5000));
                list.add(dataStructure);
                //一批5000，处理后，从billDataMap中清除
                if (list.size() >= 5000) {
                    // A type's list is resolved as soon as it reaches 5000 rows and is then
                    // removed, so the next row of that type starts a fresh list; 12000 rows of one
                    // type give two chunks here and 2000 left for the loop below.
                    buildHandleData(billType, list, updateDataList, deleteDataIds);
                    billDataMap.remove(billType);
                }
            }
        }
        //处理完ds中的数据后，还剩下Map也需要处理
        for (Map.Entry<String, List<BillDataStructure>> bill : billDataMap.entrySet()) {
            buildHandleData(bill.getKey(), bill.getValue(), updateDataList, deleteDataIds);
        }

        //批量同步状态
        if (updateDataList.size() > 0) {
            // A single batch covers the updates of all form types.
            DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, updateDataList);
        }
        if (deleteDataIds.size() > 0) {
            //从我的报销列表中删除单据已被删除的数据
            IDataEntityType dt = EntityMetadataCache.getDataEntityType("dhc_mybilllist");
            DeleteServiceHelper.delete(dt, deleteDataIds.toArray());
        }


        // For example, if 100000 rows were read the cursor moves to the last id and the next run
        // continues after it; if 37 were read it resets to 0 and the next run rescans from the
        // start.
        if (size < ONCE_SIZE) {
            //当同步的单据小于每次取数的批次时。确认已经同步完所有单据，将已取到的最大记录Id重置为0，直到同步的单据数量>=每次取数的批次时，才从本批最大记录Id之后继续取数
            DhcDistributeCache.put(CK_PAGE_INDEX, 0);
        } else {
            DhcDistributeCache.put(CK_PAGE_INDEX, lastId);
        }
    }

    /**
     * 从我的报销列表记录中，找出各类型单据对应的单据
     *
     * @param entityNumber   单据类型编码
     * @param billDataList   各类型报销单对应需要同步状态的记录
     * @param updateDataList 需要更新的集合
     * @param deleteDataIds  单据已被删除的我的报销列表记录Id，用于清除数据
     */
    private void buildHandleData(String entityNumber,
                                 List<BillDataStructure> billDataList,
                                 List<Object[]> updateDataList,
                                 List<Object> deleteDataIds) {

        // If two list rows point to the same bill, only the first is kept, so the second is
        // neither updated nor deleted.
        Map<Long, BillDataStructure> billIdDataMap = billDataList.stream().collect(Collectors.toMap(BillDataStructure::getBillId, d -> d, (d1, d2) -> d1));
        QFilter filter = new QFilter("id", "in", billIdDataMap.keySet());
        BillStatusFieldStructure statusField = billStatusFieldMap.get(entityNumber);
        // Form types without a usable status field are skipped entirely, so their rows are neither
        // updated nor queued for deletion.
        if (statusField == null || statusField.getStatusFieldKey() == null) {
            return;
        }
        String statusFieldKey = statusField.getStatusFieldKey();
        Map<String, String> statusValueNameMap = statusField.getStatusValueNameMap();
        Map<String, String> statusValueMappingMap = statusField.getStatusValueMappingMap();

        String selectFields = "id," + statusFieldKey;
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, entityNumber, selectFields, filter.toArray())) {
            for (Row row : ds) {
                Long billId = row.getLong("id");
                String newStatusValue = row.getString(statusFieldKey);
                //移除已找到的单据，billIdDataMap剩下的就是各类型单据需要删除的记录
                BillDataStructure dataStructure = billIdDataMap.remove(billId);
                // A row whose stored status equals the bill's status produces no update; for a
                // changed status, a value that is missing from the mapping map or the name map is
                // written as a single space.
                if (dataStructure.getStatus().equals(newStatusValue)) {
                    continue;
                }
                //0:单据状态值,1:报销状态值,2:单据状态名称,3:记录Id
                Object[] updateStatus = new Object[4];
                //修改的单据状态值
                updateStatus[0] = newStatusValue;
                //修改的报销状态值
                updateStatus[1] = statusValueMappingMap != null && statusValueMappingMap.get(newStatusValue) != null ? statusValueMappingMap.get(newStatusValue) : " ";
                //修改的单据状态
                updateStatus[2] = statusValueNameMap.get(newStatusValue) != null ? statusValueNameMap.get(newStatusValue) : " ";
                updateStatus[3] = dataStructure.getId();
                updateDataList.add(updateStatus);
            }
        }

        //billIdDataMap剩下的数据就是在单据列表中找不到对应的单据，清除我的报销列表中的数据
        if (!billIdDataMap.isEmpty()) {
            // These are list row ids rather than bill ids, because the deletion removes
            // dhc_mybilllist entries.
            List<Long> thisDeleteIds = billIdDataMap.values().stream().map(BillDataStructure::getId).collect(Collectors.toList());
            deleteDataIds.addAll(thisDeleteIds);
        }
    }

    /**
     * 构建各关联单据的单据状态保存字段与状态描述和报销状态的映射Map
     */
    private void prepareBillStatusFieldMap() {
        //billnumber:关联表单编码,number:映射字段,mappingnumber:映射值(单据状态字段key或报销状态映射Json)
        String selectField = EntityField.buildSelectField(new String[]{
                 "billnumber",
                 "number",
                 "mappingnumber"
        });
        // Only these two field numbers are read, so the else branch below handles only
        // reimbursestatus rows, whose mapping value is JSON.
        QFilter filter =  new QFilter("number", "in", new String[] {"reimbursestatus", "billstatus"});

        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, "dhc_billmapping", selectField, filter.toArray())) {
            for (Row row : ds) {
                String billNumber = row.getString("billnumber");
                String mappingValue = row.getString("mappingnumber");
                if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(mappingValue)) {
                    continue;
                }
                BillStatusFieldStructure billStatusField = billStatusFieldMap.computeIfAbsent(billNumber, k -> new BillStatusFieldStructure());
                String fieldNumber = row.getString("number");
                if ("billstatus".equals(fieldNumber)) {
                    // Only the first billstatus row whose property is a BillStatusProp sets the
                    // key; a row naming another property type leaves the key null, so a later row
                    // may still set it.
                    if (billStatusField.getStatusFieldKey() == null) {
                        Object prop = EntityMetadataCache.getDataEntityType(billNumber).getProperty(mappingValue);
                        if (prop instanceof BillStatusProp) {
                            BillStatusProp statusProp = (BillStatusProp) prop;
                            billStatusField.setStatusFieldKey(mappingValue);
                            // Collectors.toMap has no merge function here, so two status items
                            // with the same key would throw.
                            Map<String, String> statusValueNameMap = statusProp.getStatusItems().stream()
                                    .collect(Collectors.toMap(BillStatusProp.StatusItemPro::getStatusKey, s -> s.getStatusName().getLocaleValue()));
                            billStatusField.setStatusValueNameMap(statusValueNameMap);
                        }
                    }
                } else {
                    // The first non-null mapping wins; a parse failure returns null, so a later
                    // reimbursestatus row for the same form can still fill it.
                    if (billStatusField.getStatusValueMappingMap() == null) {
                        billStatusField.setStatusValueMappingMap(buildStatusMapping(mappingValue));
                    }
                }

            }
        }
    }

    /**
     * 根据单据映射表中的映射json，构建 ”关联单据“单据状态<=>我的报销状态的键值对，便于获取关联单据当前的“我的报销”状态
     * @param mappingValue 映射字段中的json信息
     * @return Map
     */
    private Map<String, String> buildStatusMapping(String mappingValue){
        if (StringUtils.isEmpty(mappingValue)) {
            return null;
        }

        Map<String, String> statusMap;
        try{
            // Expects a JSON object whose keys are reimbursement statuses and whose values are
            // comma-separated items; each item's text before the first underscore is a bill
            // status, so {"2":"C_x,D"} gives C→2 and D→2.
            statusMap = (Map<String, String>)SerializationUtils.fromJsonString(mappingValue, Map.class);
        }catch (Exception e){
            log.error("StatusUpdateScheduler.buildStatusMapping jason 解析出错:" + e.getMessage(),e);
            return null;
        }

        Map<String, String> statusMappingMap = new HashMap<>(4);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            String reimburseStatus = entry.getKey();
            String value = entry.getValue();
            if (StringUtils.isEmpty(value)){
                continue;
            }
            String[] billStatusArr = value.split(",");
            for (String str : billStatusArr) {
                if (StringUtils.isEmpty(str)){
                    continue;
                }
                String[] childValue = str.split("_");
                String billStatus = childValue[0];
                if (StringUtils.isNotEmpty(billStatus)) {
                    // A bill status listed under several reimbursement keys ends up mapped to
                    // whichever key is iterated last.
                    statusMappingMap.put(billStatus, reimburseStatus);
                }
            }
        }

        // An empty result is still non-null, so it stops later rows from being tried at the
        // caller's null check.
        return statusMappingMap;
    }

}

/*
 * Copies chosen bills of one bill type into my-bills records (dhc_mybilllist), driven by the bill
 * mapping configuration. execute first runs prepare, which loads the mapping rows, subject rules,
 * status maps, form reference and bill kind into instance fields. synData then queries the bills
 * in batches, and fillMyBill with buildSubject turns each bill into a new or existing record keyed
 * by billnew and billid. All batches share one new transaction that is rolled back on any runtime
 * exception. prepare appends to fieldMapping and subjectRules without clearing them, so each
 * instance should run execute once.
 */
package kd.fi.dhc.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.enums.MappingTypeEnum;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.DataSynchronizationUtil;

/**
 * 数据同步执行器：按单据映射（dhc_billmapping）把关联单据的数据同步到我的报账（dhc_mybilllist）。
 * 同一单据（billnew + billid）只保留一条记录；一次执行的数据全部成功或全部回滚。
 */
public class DataSynchronizationExecutor {

    private static final String MY_BILL = "dhc_mybilllist";
    private static final String TRIP_REQ_BILL = "er_tripreqbill";
    private static final String SUBJECT_SPLIT = "_";
    /**
     * Bills per query and save round; 2500 ids run as batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private final String billMetaNumber;
    /**
     * Primary keys of the bills to sync, kept by reference; an empty set makes execute return at
     * once.
     */
    private final Set<Object> ids;
    private final FieldMapService fieldMapService = new FieldMapServiceImpl();

    /** 我的报账字段 => 关联单据字段（映射类型为“映射”的行） */
    private final Map<String, String> fieldMapping = new LinkedHashMap<>(16);
    /** 单据主题规则：前缀、字段、后缀 */
    private final List<String[]> subjectRules = new ArrayList<>(4);
    /**
     * Source bill's status field as given by the field map service; when null, billstatus is
     * stored as null and both status lookups get a null status.
     */
    private String statusField;
    private Map<String, String> remiStatusMap;
    /**
     * Loaded only for er_tripreqbill; bills whose isloan flag is true use it instead of
     * remiStatusMap, and its presence also adds isloan to the query.
     */
    private Map<String, String> loanRemiStatusMap;
    private Map<String, String> statusNameMap;
    /**
     * Whether the source entity has a creator property; decides whether creator is queried and
     * copied.
     */
    private boolean hasCreator;
    private Object formId;
    /**
     * Id of the first bill classification that lists this bill number, or null when none does.
     */
    private Object billKind;

    /**
     * @param synType 同步类型，只有 SYN_DATA
     */
    public DataSynchronizationExecutor(String billMetaNumber, Set<Object> ids, DataSynTypeEnum synType) {
        this.billMetaNumber = billMetaNumber;
        this.ids = ids;
    }

    /**
     * 执行数据同步
     */
    public void execute() {
        // Returns before prepare, so an empty set needs no mapping configuration and raises no
        // missing-mapping error.
        if (ids.isEmpty()) {
            return;
        }
        // prepare runs before the transaction opens and may throw KDBizException before anything
        // is written.
        prepare();
        List<Object> idList = new ArrayList<>(ids);
        // requiresNew opens a transaction of its own, so all batches commit together regardless of
        // any caller transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (int i = 0; i < idList.size(); i += BATCH_SIZE) {
                    synData(idList.subList(i, Math.min(i + BATCH_SIZE, idList.size())));
                }
            } catch (RuntimeException e) {
                // A failure in any batch marks the whole transaction for rollback, undoing earlier
                // batches too, and the exception still reaches the caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 读取映射配置、单据主题、状态映射及表单引用
     */
    private void prepare() {
        Map<String, DynamicObject> mappingRows = fieldMapService.getMappingRows(billMetaNumber);
        // No mapping rows at all for this bill type is treated as a configuration error.
        if (mappingRows.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s未配置字段映射。",
                    "DataSynchronizationExecutor_0", "fi-dhc-formplugin"), billMetaNumber));
        }
        MainEntityType myBillType = EntityMetadataCache.getDataEntityType(MY_BILL);
        for (DynamicObject row : mappingRows.values()) {
            String number = row.getString("number");
            // Source field path; for a subject row it is instead the dhc_billsubject primary key
            // as text.
            String mappingNumber = row.getString("mappingnumber").trim();
            String mappingType = row.getString("mappingtype");
            if ("C".equals(row.getString("cusattribute"))) {
                // 自定义字段不落库，报表实时取数
                continue;
            }
            if (MappingTypeEnum.BILL_SUBJECT.getValue().equals(mappingType)) {
                // mappingNumber is parsed as a Long id, and each subject entry becomes a [pretext,
                // mark, posttext] triple in entry order.
                DynamicObject subject = BusinessDataServiceHelper.loadSingle(Long.valueOf(mappingNumber), "dhc_billsubject");
                subject.getDynamicObjectCollection("entryentity").forEach(rule -> subjectRules.add(new String[]{
                        rule.getString("pretext"), rule.getString("mark"), rule.getString("posttext")}));
            } else if (MappingTypeEnum.MAPPING.getValue().equals(mappingType)) {
                // When the target my-bills property is complex basedata, the path is cut so the
                // basedata id is stored: currency.name becomes currency, billno stays billno. Rows
                // of type D add nothing here.
                fieldMapping.put(number, myBillType.getProperty(number) instanceof DynamicComplexProperty
                        ? toBasedataPath(mappingNumber) : mappingNumber);
            }
        }
        statusField = fieldMapService.getBillStatusField(billMetaNumber);
        remiStatusMap = fieldMapService.getRemiStatus(billMetaNumber);
        statusNameMap = fieldMapService.getBillStatusName(billMetaNumber);
        // Trip request bills also load a separate status map under er_tripreqbill_loan for loan
        // bills.
        if (TRIP_REQ_BILL.equals(billMetaNumber)) {
            loanRemiStatusMap = fieldMapService.getRemiStatus(TRIP_REQ_BILL + "_loan");
        }
        hasCreator = EntityMetadataCache.getDataEntityType(billMetaNumber).getProperty("creator") != null;
        formId = DataSynchronizationUtil.getBillIdByBillMetaNumber(billMetaNumber);
        // A missing classification leaves billKind null rather than failing.
        DynamicObject kind = QueryServiceHelper.queryOne("dhc_billclassification", "id",
                new QFilter[]{new QFilter("entryentity.billnew.number", "=", billMetaNumber)});
        billKind = kind == null ? null : kind.get("id");
    }

    /**
     * 基础资料字段存其Id：去掉映射路径末尾的名称/编码属性
     */
    private static String toBasedataPath(String path) {
        // Only a final .name or .number is cut: company.number gives company, and a plain field
        // such as amount passes through.
        return path.endsWith(".name") || path.endsWith(".number") ? path.substring(0, path.lastIndexOf('.')) : path;
    }

    /**
     * 同步一批单据
     */
    private void synData(List<Object> billIds) {
        // Mapped source paths, id, subject rule fields, then creator and isloan when needed; the
        // set drops duplicates such as a subject field that is also mapped.
        Set<String> selectFields = new LinkedHashSet<>(fieldMapping.values());
        selectFields.add("id");
        subjectRules.stream().filter(rule -> StringUtils.isNotBlank(rule[1])).forEach(rule -> selectFields.add(rule[1]));
        if (hasCreator) {
            selectFields.add("creator");
        }
        if (loanRemiStatusMap != null) {
            selectFields.add("isloan");
        }
        List<DynamicObject> bills = QueryServiceHelper.query(billMetaNumber, String.join(",", selectFields),
                new QFilter[]{new QFilter("id", "in", billIds)});

        // 已同步过的记录覆盖更新
        Set<String> myBillFields = new LinkedHashSet<>(Arrays.asList("billid", "bill", "billnew", "billkind", "billstatus",
                "billstatusext", "reimbursestatus", "billsubject", "creator", "imagestatus", "currentdealer"));
        myBillFields.addAll(fieldMapping.keySet());
        // Existing records of this bill type for the batch, keyed by billid, with the first one
        // kept if duplicates exist; a resync therefore updates in place instead of inserting.
        Map<Long, DynamicObject> myBills = Arrays.stream(BusinessDataServiceHelper.load(MY_BILL, String.join(",", myBillFields),
                new QFilter[]{new QFilter("billnew", "=", billMetaNumber), new QFilter("billid", "in", billIds)}))
                .collect(Collectors.toMap(myBill -> myBill.getLong("billid"), myBill -> myBill, (b1, b2) -> b1));

        List<DynamicObject> saveData = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Ids the query does not return produce no record and are skipped silently.
            long billId = bill.getLong("id");
            DynamicObject myBill = myBills.get(billId);
            // New records get a single space in imagestatus and currentdealer; existing records
            // keep their values.
            if (myBill == null) {
                myBill = BusinessDataServiceHelper.newDynamicObject(MY_BILL);
                myBill.set("imagestatus", " ");
                myBill.set("currentdealer", " ");
            }
            fillMyBill(myBill, bill);
            // Set after fillMyBill so a mapping that also targets billid cannot replace the source
            // id.
            myBill.set("billid", billId);
            saveData.add(myBill);
        }
        // One save for the whole batch, inside the surrounding transaction.
        SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
    }

    /**
     * 按映射填充我的报账记录
     */
    private void fillMyBill(DynamicObject myBill, DynamicObject bill) {
        // Mapped values are copied first, so the fixed fields set below override any mapping that
        // targets billstatus, billsubject, bill, billnew or billkind.
        fieldMapping.forEach((field, path) -> myBill.set(field, bill.get(path)));
        String status = statusField == null ? null : bill.getString(statusField);
        // Short-circuit order matters: isloan is read only when loanRemiStatusMap exists, which is
        // exactly when isloan was added to the query.
        Map<String, String> statusMap = loanRemiStatusMap != null && bill.getBoolean("isloan") ? loanRemiStatusMap : remiStatusMap;
        String remiStatus = fieldMapService.getRemiStatus(statusMap, status);
        String statusName = fieldMapService.getBillStatusName(statusNameMap, status);
        myBill.set("billstatus", status);
        // A status with no reimburse mapping or no name is stored as a single space instead of
        // null; the name is cut to 30 characters.
        myBill.set("reimbursestatus", remiStatus == null ? " " : remiStatus);
        myBill.set("billstatusext", statusName == null ? " " : left(statusName, 30));
        myBill.set("billsubject", buildSubject(bill));
        myBill.set("bill", formId);
        myBill.set("billnew", billMetaNumber);
        myBill.set("billkind", billKind);
        if (hasCreator) {
            myBill.set("creator", bill.get("creator"));
        }
    }

    /**
     * 单据主题：每条规则为 前缀+字段值+后缀，以“_”连接
     */
    private String buildSubject(DynamicObject bill) {
        // Each rule gives pretext + field value + posttext, blank field names and nulls counting
        // as empty text; rules (出差：, tripreason) and (申请人：, applier.name) with values 广州展会 and 张三
        // give 出差：广州展会_申请人：张三.
        String subject = subjectRules.stream().map(rule -> nvl(rule[0])
                + (StringUtils.isBlank(rule[1]) ? "" : nvl(bill.get(rule[1]))) + nvl(rule[2]))
                .collect(Collectors.joining(SUBJECT_SPLIT));
        // Only one trailing underscore is removed, e.g. when the last rule yields nothing "A_"
        // becomes "A"; the result is then capped at 255 characters.
        if (subject.endsWith(SUBJECT_SPLIT)) {
            subject = subject.substring(0, subject.length() - 1);
        }
        return left(subject, 255);
    }

    private static String left(String value, int length) {
        // Keeps at most length characters; the value must not be null.
        return value.length() > length ? value.substring(0, length) : value;
    }

    private static String nvl(Object value) {
        return value == null ? "" : value.toString();
    }
}

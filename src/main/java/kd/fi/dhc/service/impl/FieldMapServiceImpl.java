/*
 * Reads the dhc_billmapping rows configured for a bill type and turns them into lookups: the
 * mapped field for each mapping row, the bill status field, a bill-status-to-reimbursement-status
 * map parsed from json, and bill status names taken from the bill's metadata. Every per-bill
 * mapping lookup goes through getMappingRows, which fills mappingCache, so repeated calls on one
 * instance for the same bill type reuse the first query; getAllCustomizedField queries the table
 * directly. The map-taking overloads let a caller build a map once, for example through
 * getStatusMapList, and look up many statuses without rebuilding it.
 */
package kd.fi.dhc.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.config.meta.CustomizedField;
import kd.fi.dhc.service.FieldMapService;

/**
 * 字段映射服务实现；同一实例内按单据缓存映射行
 */
public class FieldMapServiceImpl implements FieldMapService {

    private static final String BILL_MAPPING = "dhc_billmapping";

    /**
     * Bill type => (mapping row number => row), kept for the life of the instance and never
     * cleared, so a change to dhc_billmapping after a bill type's first lookup is not seen here.
     */
    private final Map<String, Map<String, DynamicObject>> mappingCache = new HashMap<>(8);

    @Override
    public Map<String, DynamicObject> getMappingRows(String billType) {
        // Rows with a blank mappingnumber are dropped, and when two rows share a number the first
        // one the query returns wins. A bill type with no rows caches an empty map, not null.
        return mappingCache.computeIfAbsent(billType, k -> QueryServiceHelper.query(BILL_MAPPING,
                "number,mappingtype,mappingnumber,cusattribute",
                new QFilter[]{new QFilter("billnumber", "=", k)}).stream()
                .filter(row -> StringUtils.isNotBlank(row.getString("mappingnumber")))
                .collect(Collectors.toMap(row -> row.getString("number"), row -> row, (r1, r2) -> r1)));
    }

    private String getMappingNumber(String billType, String number) {
        DynamicObject row = getMappingRows(billType).get(number);
        // mappingnumber is non-blank here because getMappingRows filtered out blank values, so
        // trim has a value to work on; a number without a row gives null.
        return row == null ? null : row.getString("mappingnumber").trim();
    }

    @Override
    public String getBillStatusField(String billType) {
        return getMappingNumber(billType, "billstatus");
    }

    /**
     * 由报账状态映射json（{"1":"B_已提交,C_已审核",...}）构建 单据状态值 => 报账状态值
     */
    @Override
    public Map<String, String> getRemiStatus(String billType) {
        // The reimbursestatus row's mappingnumber holds json rather than a field key.
        String json = getMappingNumber(billType, "reimbursestatus");
        if (json == null) {
            return null;
        }
        // Keys are reimbursement status values; each value lists bill statuses as key_name items
        // separated by commas.
        Map<String, String> statusMap = SerializationUtils.fromJsonString(json, Map.class);
        Map<String, String> billStatusMap = new HashMap<>(8);
        statusMap.forEach((reimburseStatus, billStatuses) -> {
            // A blank list for a reimbursement status adds nothing.
            for (String billStatus : StringUtils.isBlank(billStatuses) ? new String[0] : billStatuses.split(",")) {
                // Only the text before the first underscore is kept: {"1":"B_Submitted,C_Audited"}
                // gives B => 1 and C => 1. A bill status listed under two reimbursement statuses
                // keeps the one forEach visits last.
                String statusKey = billStatus.split("_")[0];
                if (StringUtils.isNotBlank(statusKey)) {
                    billStatusMap.put(statusKey, reimburseStatus);
                }
            }
        });
        // An empty json object gives an empty map, not null.
        return billStatusMap;
    }

    @Override
    public String getRemiStatus(String billType, String billStatus) {
        // Rebuilds the map on every call; for many lookups, fetch the map once and use the map
        // overload.
        return getRemiStatus(getRemiStatus(billType), billStatus);
    }

    @Override
    public String getRemiStatus(Map<String, String> statusMap, String billStatus) {
        // A null map, meaning the bill has no such configuration, gives null instead of throwing.
        return statusMap == null ? null : statusMap.get(billStatus);
    }

    @Override
    public Map<String, String> getBillStatusName(String billType) {
        String statusField = getBillStatusField(billType);
        if (statusField == null) {
            return null;
        }
        // A property the metadata does not have, or one that is not a BillStatusProp, gives null
        // because it has no status items.
        Object prop = EntityMetadataCache.getDataEntityType(billType).getProperty(statusField);
        if (!(prop instanceof BillStatusProp)) {
            return null;
        }
        // Each status key maps to its name as returned by getLocaleValue.
        return ((BillStatusProp) prop).getStatusItems().stream().collect(Collectors.toMap(
                BillStatusProp.StatusItemPro::getStatusKey, s -> s.getStatusName().getLocaleValue()));
    }

    @Override
    public String getBillStatusName(String billType, String billStatus) {
        return getBillStatusName(getBillStatusName(billType), billStatus);
    }

    @Override
    public String getBillStatusName(Map<String, String> statusNameMap, String billStatus) {
        return statusNameMap == null ? null : statusNameMap.get(billStatus);
    }

    @Override
    public List<Map<String, String>> getStatusMapList(String billType) {
        // Null only when no status field is mapped; otherwise either element may still be null,
        // index 0 when no reimbursestatus row exists, index 1 when the field is not a
        // BillStatusProp.
        if (getBillStatusField(billType) == null) {
            return null;
        }
        List<Map<String, String>> statusMapList = new ArrayList<>(2);
        statusMapList.add(getRemiStatus(billType));
        statusMapList.add(getBillStatusName(billType));
        return statusMapList;
    }

    @Override
    public List<CustomizedField> getAllCustomizedField() {
        // Only rows tagged 1 with cusattribute C count as custom header columns, and they are
        // taken across all bill types. Sorting by sequence sets the column order.
        QFilter[] filters = {new QFilter("tag", "=", "1"), new QFilter("cusattribute", "=", "C")};
        return QueryServiceHelper.query(BILL_MAPPING, "number,name", filters, "sequence").stream()
                .map(row -> new CustomizedField(row.getString("number"), row.getString("name")))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getAllCusFieldByBillType(String billType, List<CustomizedField> fields) {
        // Each field's customized id is used as a mapping row number for this bill type, so the
        // result has the same size and order as fields, with null where the bill has no mapping.
        return fields.stream().map(field -> getMappingNumber(billType, field.getCustomizedFieldId()))
                .collect(Collectors.toList());
    }
}

/*
 * Holds the status-field setup for one form type: the key of its status field, plus two maps keyed
 * by status value, one to the status display name and one to a reimbursement status, which
 * StatusUpdateScheduler fills from mapping records and reads when it builds updates.
 */
package kd.fi.dhc.schedule;

import java.util.Map;

/**
 * 各单据类型状态字段结构
 *
 */
public class BillStatusFieldStructure {
    /**
     * Key of the status field in that form's entity; the scheduler sets it only when the mapped
     * property is a BillStatusProp, and while it is null that form's rows are skipped during sync.
     */
    private String statusFieldKey;
    /**
     * 单据状态值<=>单据状态名称
     */
    private Map<String, String> statusValueNameMap;
    /**
     * 单据状态值<=>报销状态值
     */
    private Map<String, String> statusValueMappingMap;

    public String getStatusFieldKey() {
        return statusFieldKey;
    }

    public void setStatusFieldKey(String statusFieldKey) {
        this.statusFieldKey = statusFieldKey;
    }

    public Map<String, String> getStatusValueMappingMap() {
        return statusValueMappingMap;
    }

    public void setStatusValueMappingMap(Map<String, String> statusValueMappingMap) {
        this.statusValueMappingMap = statusValueMappingMap;
    }

    public Map<String, String> getStatusValueNameMap() {
        return statusValueNameMap;
    }

    public void setStatusValueNameMap(Map<String, String> statusValueNameMap) {
        this.statusValueNameMap = statusValueNameMap;
    }
}

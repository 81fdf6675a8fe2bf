/*
 * Turns a reimburse status value held as text into its localized name by scanning
 * ReimburseStatusEnum.
 */
package kd.fi.dhc.config;

import kd.fi.dhc.enums.ReimburseStatusEnum;

/**
 * 单据映射配置
 */
public class BillMappingConfig {
    /**
     * 报账状态值对应的名称
     *
     * @param key 报账状态值，如 "1"
     * @return 报账状态名称，未知时为空串
     */
    public static String getReimburseStatusMap(String key) {
        for (ReimburseStatusEnum status : ReimburseStatusEnum.values()) {
            // The key must match the int value exactly as text, so "1" finds REIMBURSING while
            // "01", " 1" or null fall through to the empty string.
            if (String.valueOf(status.getValue()).equals(key)) {
                return status.getName();
            }
        }
        return "";
    }
}

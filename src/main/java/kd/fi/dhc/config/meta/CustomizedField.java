/*
 * Immutable pair of a custom column's id and display name, both set once in the constructor and
 * only read back.
 */
package kd.fi.dhc.config.meta;

/**
 * 自定义字段（单据映射的自定义表头列 CDN_n）
 */
public class CustomizedField {

    /** 字段标识，即映射行的 number */
    private final String customizedFieldId;
    /** 字段名称 */
    private final String customizedFieldName;

    /**
     * No checks are made; null or blank values are stored and returned by the getters unchanged.
     */
    public CustomizedField(String customizedFieldId, String customizedFieldName) {
        this.customizedFieldId = customizedFieldId;
        this.customizedFieldName = customizedFieldName;
    }

    public String getCustomizedFieldId() {
        return customizedFieldId;
    }

    public String getCustomizedFieldName() {
        return customizedFieldName;
    }
}

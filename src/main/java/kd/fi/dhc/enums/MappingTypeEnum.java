/*
 * Mapping type codes of a bill mapping row; getValue gives the one-letter code that callers
 * compare with the row's mappingtype text.
 */
package kd.fi.dhc.enums;

/**
 * 映射类型（dhc_billmapping.mappingtype）
 */
public enum MappingTypeEnum {
    /** 映射：单据字段 */
    MAPPING("A"),
    /** 主题配置：单据主题 */
    BILL_SUBJECT("C"),
    /** 映射及值对应：报账状态 */
    MAPPINGAVALUE("D");

    private final String value;

    MappingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

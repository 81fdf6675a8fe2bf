/*
 * Request bill type lookup with a single UNKNOWN constant whose name is empty.
 */
package kd.fi.dhc.enums;

/**
 * 关联单据的申请单类型（requestbilltype）名称；尚未登记任何申请单类型，一律显示为空
 */
public enum RequestBillTypeEnum {
    /** 未登记的类型 */
    UNKNOWN("");

    /** 申请单类型名称 */
    private final String name;

    RequestBillTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 按关联单据和编码取申请单类型；未登记的为 UNKNOWN
     */
    public static RequestBillTypeEnum getTypeByValAndBillType(String value, String billType) {
        // Both arguments are ignored: every call returns UNKNOWN, so callers always get an empty
        // name.
        return UNKNOWN;
    }
}

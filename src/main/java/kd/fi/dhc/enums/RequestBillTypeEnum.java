package kd.fi.dhc.enums;

/**
 * 关联单据的申请单类型（requestbilltype）编码与名称，按关联单据区分；
 * 新接入单据的编码在此登记，未登记的编码显示为空
 */
public enum RequestBillTypeEnum {
    /** 未登记的类型 */
    UNKNOWN("", "", "");

    /** 关联单据编码 */
    private final String billType;
    /** 申请单类型编码 */
    private final String value;
    /** 申请单类型名称 */
    private final String name;

    RequestBillTypeEnum(String billType, String value, String name) {
        this.billType = billType;
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 按关联单据和编码取申请单类型，找不到时为 UNKNOWN
     */
    public static RequestBillTypeEnum getTypeByValAndBillType(String value, String billType) {
        for (RequestBillTypeEnum type : values()) {
            if (type.billType.equals(billType) && type.value.equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

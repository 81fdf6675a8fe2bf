/*
 * Holds the number of the data synchronization operation rule as its only constant, exposed
 * through getValue.
 */
package kd.fi.dhc.enums;

/**
 * 操作业务规则
 */
public enum OperationRuleEnum {
    /** 数据同步：绑定操作执行后同步单据到我的报账 */
    Data_Synchronization("dhc_datasynchronization");

    private final String value;

    OperationRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

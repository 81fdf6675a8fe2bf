/*
 * Execution status codes of a data-init record, each carried as the text code stored in exestatus
 * and returned by getValue.
 */
package kd.fi.dhc.enums;

/**
 * 初始化执行状态（dhc_datainitrecord.exestatus）
 */
public enum InitExeStatusEnum {
    /** 执行中 */
    IN_EXECUTION("1"),
    /** 初始化成功 */
    EXE_SUCCESS("2"),
    /** 初始化失败 */
    EXE_FAILURE("3");

    private final String value;

    InitExeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.fi.dhc.enums;

/**
 * 数据同步类型
 */
public enum DataSynTypeEnum {
    /** 新增或刷新我的报账数据 */
    SYN_DATA
}

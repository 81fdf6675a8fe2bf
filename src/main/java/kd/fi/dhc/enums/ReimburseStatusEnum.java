/*
 * Reimburse status values 0 to 2 with display names; the numeric value is what gets stored and
 * what lookups compare against.
 */
package kd.fi.dhc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报账状态（dhc_mybilllist.reimbursestatus）
 */
public enum ReimburseStatusEnum {
    /** 待报账 */
    WAIT_REIMBURSE(0, "待报账"),
    /** 报账中 */
    REIMBURSING(1, "报账中"),
    /** 报账完成 */
    HAVE_BEEN_REIMBURSED(2, "报账完成");

    private final int value;
    private final String name;

    ReimburseStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Resolved on every call through ResManager under the key ReimburseStatusEnum_ plus the value,
     * so REIMBURSING uses ReimburseStatusEnum_1 with its Chinese text as the default.
     */
    public String getName() {
        return ResManager.loadKDString(name, "ReimburseStatusEnum_" + value, "fi-dhc-common");
    }
}

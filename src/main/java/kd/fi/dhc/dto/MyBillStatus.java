/*
 * Mutable holder for three status strings of a reimbursement bill: its reimbursement status,
 * document status and business status, read and written only through plain accessors.
 */
package kd.fi.dhc.dto;

/**
 * @description: 记录不同单据对应的 我的报账 报账单状态
 */
public class MyBillStatus {

    /** 我的报账 报账单状态 */
    private String reimburseStatus;

    /** 我的报账 报账单单据状态 */
    private String billStatus;

    /** 我的报账 报账单业务状态 */
    private String bizStatus;

    /**
     * All three start as empty strings rather than null, so reading an unset status returns "".
     */
    public MyBillStatus() { this.reimburseStatus = ""; this.billStatus = ""; this.bizStatus = ""; }

    public String getReimburseStatus() { return this.reimburseStatus; }

    public void setReimburseStatus(String reimburseStatus) { this.reimburseStatus = reimburseStatus; }

    public String getBillStatus() { return billStatus; }

    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }

    public String getBizStatus() { return bizStatus; }

    public void setBizStatus(String bizStatus) { this.bizStatus = bizStatus; }
}

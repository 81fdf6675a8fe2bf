/*
 * Carries one reimbursement record's id, the id of its related bill and the bill status stored on
 * the record, through plain getters and setters.
 */
package kd.fi.dhc.schedule;

/**
 * 我的报账记录在状态同步时的结构
 */
public class BillDataStructure {
    /** 我的报账记录Id */
    private Long id;
    /** 关联单据Id */
    private Long billId;
    /** 记录中的单据状态值 */
    private String status = "";

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Null becomes an empty string, and the field starts as one, so getStatus never returns
        // null.
        this.status = status == null ? "" : status;
    }
}

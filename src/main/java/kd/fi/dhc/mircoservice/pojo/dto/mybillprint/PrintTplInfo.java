/*
 * Carries the template id chosen for one bill together with that bill's id.
 */
package kd.fi.dhc.mircoservice.pojo.dto.mybillprint;

/**
 * 单据打印模板信息：模板id及其适用的单据（模板编码、是否新模板不保存）
 */
public class PrintTplInfo {

    private final String tplId;

    /**
     * Null until setBillId is called after construction.
     */
    private Object billId;

    public PrintTplInfo(String tplId, String tplNum, Boolean newTpl) {
        this.tplId = tplId;
    }

    public String getTplId() {
        return tplId;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }
}

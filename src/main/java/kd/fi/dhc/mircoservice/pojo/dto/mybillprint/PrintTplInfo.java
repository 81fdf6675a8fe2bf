package kd.fi.dhc.mircoservice.pojo.dto.mybillprint;

import java.io.Serializable;

/**
 * 单据打印模板信息：模板id、模板编码、是否新模板，及其适用的单据
 */
public class PrintTplInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tplId;

    private final String tplNum;

    private final Boolean newTpl;

    private Object billId;

    public PrintTplInfo(String tplId, String tplNum, Boolean newTpl) {
        this.tplId = tplId;
        this.tplNum = tplNum;
        this.newTpl = newTpl;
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

// Stand-in for the Kingdee Cosmic platform class kd.bos.bill.BillShowParameter: the show parameter of a bill form (its pk).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return BillOperationStatus.valueOf(getStatus().name());
    }
}

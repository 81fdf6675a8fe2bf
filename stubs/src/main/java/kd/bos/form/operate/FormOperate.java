// Stand-in for the Kingdee Cosmic platform class kd.bos.form.operate.FormOperate: an operation run on a form (its key).
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}

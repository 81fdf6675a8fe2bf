// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.operate.Delete: the delete operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey) {
        super(operateKey);
    }
}

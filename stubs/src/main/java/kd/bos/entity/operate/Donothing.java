// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.operate.Donothing: an operation that does nothing but fire its events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}

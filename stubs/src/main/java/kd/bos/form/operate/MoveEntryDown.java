// Stand-in for the Kingdee Cosmic platform class kd.bos.form.operate.MoveEntryDown: the move-entry-row-down operation.
package kd.bos.form.operate;

public class MoveEntryDown extends FormOperate {
    public MoveEntryDown(String operateKey) {
        super(operateKey);
    }
}

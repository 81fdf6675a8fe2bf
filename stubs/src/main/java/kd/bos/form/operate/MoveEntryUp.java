// Stand-in for the Kingdee Cosmic platform class kd.bos.form.operate.MoveEntryUp: the move-entry-row-up operation.
package kd.bos.form.operate;

public class MoveEntryUp extends FormOperate {
    public MoveEntryUp(String operateKey) {
        super(operateKey);
    }
}

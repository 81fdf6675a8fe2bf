// Stand-in for the Kingdee Cosmic platform class kd.bos.form.operatecol.OperationColItem: one item (operation link) in a row of an operation column (locked/visible are ignored).
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setLocked(boolean locked) {
    }

    public void setVisible(boolean visible) {
    }
}

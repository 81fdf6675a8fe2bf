// Stand-in for the Kingdee Cosmic platform class kd.bos.bill.OperationStatus: the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

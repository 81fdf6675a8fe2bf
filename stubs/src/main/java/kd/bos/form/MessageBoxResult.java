// Stand-in for the Kingdee Cosmic platform class kd.bos.form.MessageBoxResult: the answer to a confirm box (OK is delivered as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK
}

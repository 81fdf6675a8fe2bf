// Stand-in for the Kingdee Cosmic platform class kd.bos.form.MessageTypes: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}

// Stand-in for the Kingdee Cosmic platform class kd.bos.form.MessageBoxOptions: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}

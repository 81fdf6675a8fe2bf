// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Label: a label.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        setState("text", text);
    }
}

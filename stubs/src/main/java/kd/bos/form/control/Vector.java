// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Vector: a vector icon.
package kd.bos.form.control;

public class Vector extends Control {
    public void setFontClass(String fontClass) {
        setState("fontClass", fontClass);
    }
}

// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Icon: an image icon.
package kd.bos.form.control;

public class Icon extends Control {
    public void setUrl(String url) {
        setState("url", url);
    }
}

// Stand-in for the Kingdee Cosmic platform class kd.bos.form.StyleCss: the inline size of a shown form (ignored here).
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}

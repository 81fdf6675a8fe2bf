// Stand-in for the Kingdee Cosmic platform class kd.bos.form.OpenStyle: how a form is opened (show type; the inline css is ignored).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}

// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage
}

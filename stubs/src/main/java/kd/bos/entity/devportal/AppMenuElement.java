// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.devportal.AppMenuElement: one menu of an app (JavaBean; parameter type and permission are ignored).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {
    private String id;
    private String number;
    private String parentId;
    private int seq;
    private LocaleString name = new LocaleString();
    private LocaleString description = new LocaleString();
    private String visible = "true";
    private String formId;
    private String formNumber;
    private String formName;
    private String vectorImage;
    private String iconShortcut;
    private String openType;
    private String parameter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getVectorImage() {
        return vectorImage;
    }

    public void setVectorImage(String vectorImage) {
        this.vectorImage = vectorImage;
    }

    public String getIconShortcut() {
        return iconShortcut;
    }

    public void setIconShortcut(String iconShortcut) {
        this.iconShortcut = iconShortcut;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setParameterType(String parameterType) {
    }

    public void setPermission(String permission) {
    }
}

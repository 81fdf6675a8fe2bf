// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.devportal.AppMetadata: an app and its menus
// (kept in bos_devportal_bizapp by kd.bos.standin.AppStore); getAppMenus() is the live list that save() writes.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private String devType;
    private String inheritPath;
    private String parentId;
    private List<AppMenuElement> appMenus = new ArrayList<>();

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** "2": an extension app of parentId. */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /** comma-separated ids of the apps an extension app inherits from */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus;
    }

    public AppElement getAppElement() {
        return new AppElement(number);
    }
}

// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.devportal.AppMetaServiceHelper: apps and menus
// read from and saved to bos_devportal_bizapp (kd.bos.standin.AppStore). Every load reads the table, so no cache goes stale.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.standin.AppStore;

public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean extended) {
        return AppStore.load(appId, extended);
    }

    /** appIdOrNumber: the app's id or number; extended: give its extension app when it has one */
    public static AppMetadata loadAppMetadataById(String appIdOrNumber, boolean extended) {
        return AppStore.load(appIdOrNumber, extended);
    }

    public static AppMenuElement getMenuById(String menuId, String appId, boolean extended) {
        AppMetadata app = AppStore.load(appId, extended);
        return app == null ? null
            : app.getAppMenus().stream().filter(m -> menuId.equals(m.getId())).findFirst().orElse(null);
    }

    public static AppMenuElement CreateBlankAppMenuElement() {
        return new AppMenuElement();
    }

    public static void save(AppMetadata app) {
        AppStore.save(app);
    }
}

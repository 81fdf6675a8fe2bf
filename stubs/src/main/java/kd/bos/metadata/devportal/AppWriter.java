// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.devportal.AppWriter: writes an app and its menus.
package kd.bos.metadata.devportal;

import kd.bos.standin.AppStore;

public class AppWriter {

    public void save(AppMetadata app) {
        AppStore.save(app);
    }
}

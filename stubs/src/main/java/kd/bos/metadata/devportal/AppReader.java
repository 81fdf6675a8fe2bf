// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.devportal.AppReader: reads an app by id.
package kd.bos.metadata.devportal;

import kd.bos.standin.AppStore;

public class AppReader {

    public static AppMetadata loadMeta(String appId, boolean runtime) {
        return AppStore.load(appId, false);
    }
}

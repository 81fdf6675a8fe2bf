// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.user.UserConfigServiceHelper: reads kd.bos.standin.UserSettings.
package kd.bos.servicehelper.user;

import kd.bos.standin.UserSettings;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        return UserSettings.get(userId, key);
    }
}

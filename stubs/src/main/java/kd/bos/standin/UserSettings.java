// Stand-in internal: the users' personal settings (user id + key → text, e.g. "<form>_printsetting" → JSON).
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserSettings {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static void put(long userId, String key, String value) {
        SETTINGS.put(userId + "/" + key, value);
    }

    public static String get(long userId, String key) {
        return SETTINGS.get(userId + "/" + key);
    }
}

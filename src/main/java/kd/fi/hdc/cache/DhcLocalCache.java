/*
 * Keeps string values in a static map inside this JVM, shared by every caller on the node; nothing
 * is removed and nothing expires while the process runs.
 */
package kd.fi.hdc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 我的报账本地缓存：仅当前节点可见
 */
public class DhcLocalCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(8);

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }
}

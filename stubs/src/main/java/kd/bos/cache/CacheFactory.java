// Stand-in for the Kingdee Cosmic platform class kd.bos.cache.CacheFactory: in-memory caches per region, shared by all threads.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MapCache());
    }

    private static final class MapCache implements DistributeSessionlessCache {
        private final Map<String, String> map = new ConcurrentHashMap<>();

        public Object get(String key) {
            return map.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        public Object get(String type, String key) {
            return map.get(type + "\u0001" + key);
        }

        public void put(String type, String key, String value) {
            put(type + "\u0001" + key, value);
        }

        public void remove(String key) {
            map.remove(key);
        }
    }
}

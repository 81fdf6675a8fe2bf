/*
 * Wraps the fi-dhc region of the platform's distributed sessionless cache and stores each value as
 * a string: text as given, other objects as json, which get with a class parses back. Every call
 * fetches the region from CacheFactory, so the class keeps no state of its own.
 */
package kd.fi.hdc.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 我的报账分布式缓存（区域 fi-dhc），值以文本保存
 */
public class DhcDistributeCache {
    private static final String REGION = "fi-dhc";

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        // The cast holds because both put methods store strings; a missing key gives null.
        return (String) getCache().get(key);
    }

    /**
     * 取缓存值并按json转换为指定类型
     */
    public static <T> T get(String key, Class<T> clazz) {
        String value = get(key);
        return value == null ? null : SerializationUtils.fromJsonString(value, clazz);
    }

    /**
     * 文本原样缓存
     */
    public static void put(String key, String value) {
        getCache().put(key, value);
    }

    /**
     * 对象转为json缓存
     */
    public static void put(String key, Object value) {
        getCache().put(key, SerializationUtils.toJsonString(value));
    }

    public static void remove(String key) {
        getCache().remove(key);
    }
}

// Stand-in for the Kingdee Cosmic platform interface kd.bos.cache.DistributeSessionlessCache: a shared key/value cache.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, String value);

    Object get(String type, String key);

    void put(String type, String key, String value);

    void remove(String key);
}

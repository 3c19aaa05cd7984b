/*
 * Keeps one cached object per Class key, each stamped at put time with an expiry computed from the
 * ttl in minutes. Callers check containsValid first, which also drops an expired entry, then call
 * get, which does no expiry check of its own and throws if the key is absent.
 */
package com.lorrotor.model.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements a time limited cache for objects obtained via Monsoon.
 */
public class MonsoonSecondLevelCache {
    private Map<Class, MonsoonSecondLevelCachedItem>  cache = new HashMap<Class, MonsoonSecondLevelCachedItem>();
    private final long ttl;
    public MonsoonSecondLevelCache(long ttl) {
        this.ttl = ttl;
    }

    /**
     * The key class and the value's type are independent of each other; get casts the stored value
     * back to the key's type.
     */
    public <K, V> void put(Class<K> cls, V obj) {
        MonsoonSecondLevelCachedItem item = new MonsoonSecondLevelCachedItem<V>(obj, computeExpiration());
        cache.put(cls, item);
    }

    @SuppressWarnings("unchecked")
    <T> T get(Class<T> type) {
        MonsoonSecondLevelCachedItem item = cache.get(type);
        if(item == null) {
            throw new IllegalStateException("Requested Object not cached");
        }
        return (T)item.getObject();
    }

    public <T> boolean containsValid(Class<T> cls) {
        MonsoonSecondLevelCachedItem found= cache.get(cls);
        if(found == null) {
            return false;
        }
        if(found.isExpired()) {
            cache.remove(cls);
            return false;
        }
        return true;
    }

    /**
     * After how many minutes the object is evicted from cache
     */
    private long computeExpiration() {
        // The ttl is in minutes: a ttl of 5 gives now plus 5 * 60 * 1000 = 300000 ms.
        return System.currentTimeMillis() + ttl * 60L * 1000L;
    }
}

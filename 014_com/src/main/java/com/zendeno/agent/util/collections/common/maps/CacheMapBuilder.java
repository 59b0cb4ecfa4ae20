package com.zendeno.agent.util.collections.common.maps;

import com.zendeno.agent.util.collections.CacheMap;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the maps the agent keeps per class loader, thread or statement. With weakKeys the map
 * holds its keys weakly and compares them by identity (a CacheMap), so an entry goes away with
 * its key; without it the map is a plain concurrent map. Either map may be used from several
 * threads.
 */
public class CacheMapBuilder {
    private int initialCapacity = 16;
    private boolean weakKeys;

    public CacheMapBuilder initialCapacity(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException(String.valueOf(initialCapacity));
        }
        this.initialCapacity = initialCapacity;
        return this;
    }

    public CacheMapBuilder weakKeys() {
        weakKeys = true;
        return this;
    }

    public <K, V> Map<K, V> makeMap() {
        if (weakKeys) {
            return Collections.synchronizedMap(new CacheMap<K, V>());
        }
        return new ConcurrentHashMap<K, V>(initialCapacity);
    }
}

package com.zendeno.agent.util.collect.cache.concurrent;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds a {@link Cache}: its initial capacity, weak keys, and a listener for removed entries.
 */
public class CacheBuilder {
    private int initialCapacity = 16;
    private boolean weakKeys;
    private Consumer<Map.Entry<Object, Object>> removalListener;
    private boolean notifyExplicit;

    public CacheBuilder initialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    /**
     * Keys are held weakly and compared by identity.
     */
    public CacheBuilder weakKeys() {
        this.weakKeys = true;
        return this;
    }

    /**
     * The listener gets the entries dropped because their key was collected; with
     * <code>collectedOnly</code> unset also those removed explicitly.
     */
    public CacheBuilder removalListener(Consumer<Map.Entry<Object, Object>> listener, boolean collectedOnly) {
        this.removalListener = listener;
        this.notifyExplicit = !collectedOnly;
        return this;
    }

    public <K, V> Cache<K, V> build() {
        return new Cache<K, V>(initialCapacity, weakKeys, (Consumer) removalListener, notifyExplicit);
    }
}

package com.zendeno.agent.probe.recording;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Which tracked connections a pooled connection handed out. A close of a logical connection whose
 * pooled connection lies here returns it to the pool rather than closing it.
 */
public class PoolRegistry {
    private final Map<Object, Set<Object>> issued = Collections.synchronizedMap(new WeakHashMap<Object, Set<Object>>());

    /**
     * Notes that the pooled connection handed out the connection tracked by the given entry.
     */
    public void register(Object pooled, Object entry) {
        synchronized (issued) {
            Set<Object> entries = issued.get(pooled);
            if (entries == null) {
                entries = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
                issued.put(pooled, entries);
            }
            entries.add(entry);
        }
    }

    public boolean isPooledBy(Object pooled, Object entry) {
        synchronized (issued) {
            Set<Object> entries = issued.get(pooled);
            return entries != null && entries.contains(entry);
        }
    }

    /**
     * Forgets the pooled connection, once it is closed itself.
     */
    public void remove(Object pooled) {
        issued.remove(pooled);
    }
}

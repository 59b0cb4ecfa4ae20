/*
 * Fallback agent support with no heap-dump capability: the dump list is empty, the support check
 * is false and dumpHprof always throws UnsupportedOperationException. Reflective access is granted
 * directly, package export does nothing, and concurrent maps are built from a cache loader.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.collection.cache.function.CacheLoader2;
import com.zendeno.agent.util.collection.cache.builder.CacheMapBuilder;

import java.lang.reflect.AccessibleObject;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class DefaultAgentSupport {
    public List<String> listHprofDumps() {
        return Collections.emptyList();
    }

    public boolean supportsHprofDump() {
        return false;
    }

    public void dumpHprof(String fileName, boolean liveObjectsOnly) throws Exception {
        throw new UnsupportedOperationException("hprof dump not supported for java 1.5");
    }

    public void makeAccessible(AccessibleObject obj, boolean force) {
        // The force flag is passed straight through, so false revokes accessibility rather than
        // merely leaving it alone.
        obj.setAccessible(force);
    }

    public void exportPackage(Class cls, String name) {
    }

    public <K, V> ConcurrentMap<K, V> newConcurrentMap(CacheLoader2<? super K, ? extends V> loader) {
        return new CacheMapBuilder().makeComputingMap(loader);
    }
}

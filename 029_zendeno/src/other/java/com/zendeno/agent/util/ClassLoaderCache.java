/*
 * Loads named classes from a caller-supplied byte map through one ByteMapClassLoader per parent
 * class loader. loaderFor reuses a loader held as a WeakReference in a WeakIdentityMap keyed by
 * the parent. It creates a new loader when none is cached or the cached one was collected, and a
 * null parent always gets the single defaultLoader.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.util.collections.WeakIdentityMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ClassLoaderCache {
    private final ByteMapClassLoader defaultLoader = new ByteMapClassLoader((ClassLoader)null);
    private WeakIdentityMap<ClassLoader, WeakReference<ByteMapClassLoader>> loaderCache = new WeakIdentityMap<>();
    private Map<String, byte[]> bytesMap = new HashMap<>();

    public synchronized void clearCache() {
        this.bytesMap.clear();
        this.loaderCache.clear();
    }

    /**
     * Synchronized because setClassBytes swaps the loader's shared map before forName loads and
     * initializes the class. A name the loader has already defined is returned without consulting
     * the new map.
     */
    public synchronized Class loadClass(String name, Map<String, byte[]> classBytes, ClassLoader parent) throws ClassNotFoundException {
        ByteMapClassLoader loader = this.loaderFor(parent);
        loader.setClassBytes(classBytes);
        return Class.forName(name, true, loader);
    }

    private ByteMapClassLoader loaderFor(ClassLoader parent) {
        if (parent == null) {
            return this.defaultLoader;
        } else {
            ByteMapClassLoader loader = null;
            Reference reference = this.loaderCache.get(parent);
            if (reference != null) {
                loader = (ByteMapClassLoader)reference.get();
            }

            if (loader == null) {
                loader = new ByteMapClassLoader(parent);
                this.loaderCache.put(parent, new WeakReference<>(loader));
            }

            return loader;
        }
    }

    Map<String, byte[]> getBytesMap() {
        return this.bytesMap;
    }
}

package com.zendeno.agent.util.reflect;

import com.zendeno.agent.probe.define.ClassDefiner;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.util.collections.CacheMap;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Provides per-class-loader storage areas in which probes can share data structures.
 */

public class ClassLoaderStores {
    private static final String INJECTED_CLASS_NAME_SLASHED = "com/zendeno/agent/callee/ReferenceInjection";
    static final String INJECTED_CLASS_NAME = INJECTED_CLASS_NAME_SLASHED.replace('/', '.');
    private static final String CONTAINER_FIELD_NAME = "container";
    /**
     * Built once on first injection and reused for every class loader; written only under LOCK.
     */
    private static volatile byte[] INJECTED_CLASS_BYTES;
    /**
     * Copy-on-write map: readers use it without locking, writers under LOCK build a new map and
     * swap the volatile reference.
     */
    private static volatile Map<ClassLoader, WeakReference<Store>> storesByLoader = Collections.emptyMap();
    /**
     * Used only when injecting into a loader fails; these stores are not reachable through any
     * injected class.
     */
    private static Map<ClassLoader, Store> fallbackStores = Collections.synchronizedMap(new CacheMap<ClassLoader, Store>());
    private static final Store rootStore = new Store();
    static final Object LOCK = new Object();


    /**
     * Retrieves an object from the shared area that belongs to the class loader which also loaded the caller class. The
     * object becomes available for all classes which can also access the caller class, regardless of the thread they
     * run in.
     *
     * @param callerClass the accessing (caller) class
     * @param key the identifying key
     * @param defaultValue the default value that is stored under the given key if absent yet
     * @param <T> the stored value type
     * @return the stored value
     */
    @SuppressWarnings("UnnecessaryLabelOnBreakStatement")
    public static <T> T getOrPutShared(Class callerClass, Object key, T defaultValue) {
        Store s = storeFor(callerClass.getClassLoader());
        Object value;
        go:
        {
            // putIfAbsent makes concurrent first callers agree on one value; the loser gets the
            // winner's object, not its own default.
            value = s.sharedValues.putIfAbsent(key, defaultValue);
            if (value != null) break go;
            value = defaultValue;
        }
        //noinspection unchecked
        return (T) value;
    }

    /**
     * Retrieves an object from the thread-global area that belongs to the class loader which also loaded the caller
     * class, but is stored per thread. This is handy to temporarily store probe-specific data e.g. on the method
     * call stack.
     *
     * @param callerClass the accessing (caller) class
     * @param key the identifying key
     * @param defaultValue the default value that is stored under the given key if absent yet
     * @param <T> the stored value type
     * @return the stored value
     */
    @SuppressWarnings("UnnecessaryLabelOnBreakStatement")
    public static <T> T getOrPutPerThread(Class callerClass, Object key, T defaultValue) {
        // Thread maps are plain HashMaps because only their owning thread ever touches them; the
        // outer map has weak thread keys.
        Store s = storeFor(callerClass.getClassLoader());
        Map<Thread, Map<Object, Object>> threadValues = s.threadValues;

        Object value;
        go:
        {
            Thread currentThread = Thread.currentThread();
            Map<Object, Object> threadMap = threadValues.get(currentThread);
            if (threadMap == null) {
                value = null;
            } else {
                value = threadMap.get(key);
            }

            // A stored null counts as absent, so a null default is put again on each call and
            // returned as null.
            if (value != null) break go;

            if (threadMap == null) {
                threadMap = new HashMap<Object, Object>();
                threadValues.put(currentThread, threadMap);
            }
            threadMap.put(key, defaultValue);
            value = defaultValue;
        }

        //noinspection unchecked
        return (T) value;
    }


    /**
     * Classes from the bootstrap loader report a null loader and all share one store.
     */
    private static Store storeFor(ClassLoader classLoader) {
        if (classLoader == null) {
            return rootStore;
        }

        Store store;
        // Any failure, including a class definition error, degrades to a fallback store rather
        // than propagating to the probe.
        try {
            store = findStore(classLoader);
        } catch (Throwable e) {
            ProbeLog.logThrowable(e);
            store = fallbackStoreFor(classLoader);
        }
        return store;
    }

    private static Store fallbackStoreFor(ClassLoader classLoader) {
        Store store;
        store = fallbackStores.get(classLoader);
        if (store == null) {
            store = new Store();
            fallbackStores.put(classLoader, store);
        }
        return store;
    }

    /**
     * Double-checked: the lock-free lookup covers the common path, the retry under LOCK keeps two
     * threads from defining the class twice in one loader.
     */
    private static Store findStore(ClassLoader classLoader) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Store store = findCachedStore(classLoader);
        if (store != null) return store;

        synchronized (LOCK) {
            // retry cache search, once more under lock
            store = findCachedStore(classLoader);
            if (store != null) {
                return store;
            }

            // no store has been injected for this class loader yet
            return injectStore(classLoader, false);
        }
    }

    private static Store findCachedStore(ClassLoader classLoader) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        WeakReference<Store> cachedStore = storesByLoader.get(classLoader);
        if (cachedStore != null) {
            Store store = cachedStore.get();
            if (store != null) {
                return store;
            }
            ProbeLog.log("reference was cleared for class loader " + classLoader);
            // The injected class still exists in the loader, so it is loaded rather than
            // redefined, and a fresh store is put into its static field.
            synchronized (LOCK) {
                return injectStore(classLoader, true);
            }
        } else {
            return null;
        }
    }

    private static Class defineInjectionClass(ClassLoader classLoader) {
        if (INJECTED_CLASS_BYTES == null) {
            // create the class on demand
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

            cw.visit(Opcodes.V1_5, Opcodes.ACC_FINAL + Opcodes.ACC_SUPER + Opcodes.ACC_PRIVATE,
                    INJECTED_CLASS_NAME_SLASHED, null, "java/lang/Object", null);

            cw.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC + Opcodes.ACC_VOLATILE, CONTAINER_FIELD_NAME, "Ljava/lang/Object;", null, null);

            cw.visitEnd();

            INJECTED_CLASS_BYTES = cw.toByteArray();
        }

        return ClassDefiner.defineClass(INJECTED_CLASS_NAME, INJECTED_CLASS_BYTES, classLoader);
    }

    /**
     * The store is kept alive by the static field of the injected class, so it lives exactly as
     * long as the loader; the global map only holds it weakly.
     */
    private static Store injectStore(ClassLoader classLoader, boolean reload) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        Class injectedClass = reload ? classLoader.loadClass(INJECTED_CLASS_NAME) : defineInjectionClass(classLoader);

        // store instance in injected field
        Store store = new Store();
        Field containerField = injectedClass.getDeclaredField(CONTAINER_FIELD_NAME);
        AccessUtil.makeAccessible(containerField);
        containerField.set(null, store);

        // add to global store mapping
        CacheMap<ClassLoader, WeakReference<Store>> newStores = new CacheMap<ClassLoader, WeakReference<Store>>(storesByLoader);
        newStores.put(classLoader, new WeakReference<Store>(store));
        // The new map is fully populated before this volatile write, so readers never see a
        // partial map.
        storesByLoader = newStores;
        return store;
    }


    static final class Store {
        final ConcurrentMap<Object, Object> sharedValues = new ConcurrentHashMap<Object, Object>();
        /**
         * Weak thread keys let entries of finished threads be dropped.
         */
        final Map<Thread, Map<Object, Object>> threadValues = new CacheMapBuilder().weakKeys().makeMap();
    }
}

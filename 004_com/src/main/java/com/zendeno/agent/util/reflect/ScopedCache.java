package com.zendeno.agent.util.reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import com.zendeno.agent.probe.codegen.ProbeClassLoader;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.util.collections.CopyOnWriteMap;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;

/**
 * Allows one to store values for particular class loaders
 */
public class ScopedCache {
    /**
     * Name of the field in the injection class that is used to hold the LoaderState instance
     */
    private static final String CONTAINER_FIELD = "container";

    /**
     * Internal name of the class that is injected into the loader to hold the LoaderState.
     */
    private static final String INJECTION_CLASS_NAME = "com/zendeno/agent/callee/ReferenceInjection";

    /**
     * The name of the class, in standard dotted format.
     */
    static final String INJECTION_CLASS_DOTTED = INJECTION_CLASS_NAME.replace('/', '.');

    /**
     * Cached bytecode of the injection class, shared by all class loaders.
     */
    private static volatile byte[] injectionBytes;

    /**
     * Maps class loaders to the state held by their injection class
     */
    private static volatile Map<ClassLoader, WeakReference<LoaderState>> loaderRefs = Collections.emptyMap();

    /**
     * For class loaders that we cannot inject into, we cache the Containers
     */
    private static Map<ClassLoader, LoaderState> loaderCaches = Collections.synchronizedMap(
            new CopyOnWriteMap<ClassLoader, LoaderState>());

    /**
     * State used for the bootstrap class loader
     */
    private static final LoaderState fallbackState = new LoaderState();

    /**
     * Guards the creation of injection classes and updates of loaderRefs.
     */
    static final Object lock = new Object();

    /**
     * Holds one loader's values. Each inner map in threadValues is keyed by a thread, and
     * cacheForThread only reads and writes the current thread's map, so a plain HashMap is used
     * there.
     */
    static final class LoaderState {
        final ConcurrentMap<Object,Object> values = new ConcurrentHashMap<Object, Object>();
        final Map<Thread,Map<Object,Object>> threadValues = new CacheMapBuilder().weakKeys().makeMap();
    }

    /**
     * Store the value in the cache for the corresponding class loader. If the cache already contains a value for the
     * scope and key, then the old value is kept.
     *
     * @param scope reference class to determine the scope.
     * @param key key for retrieving values
     * @param value actual value for the key.
     * @param <T> value type
     * @return the stored value. This may not be the passed value if another entity hit the cache first.
     */
    public static <T> T cacheIfAbsent(Class scope, Object key, T value) {
        // ConcurrentHashMap rejects null keys and values, so both must be non-null. putIfAbsent
        // returns the existing value, and the first stored value always wins.
        Object old = stateFor(scope.getClassLoader()).values.putIfAbsent(key, value);
        return old != null ? (T)old : value;
    }

    /**
     * Store the value in the cache for the corresponding class loader and the current thread. If the cache already
     * contains a value for the scope, thread and key, then the old value is kept.
     *
     * @param scope reference class to determine the scope.
     * @param key key for retrieving values
     * @param value actual value for the key.
     * @param <T> value type
     * @return the stored value. This may not be the passed value if the cache already held one.
     */
    public static <T> T cacheForThread(Class scope, Object key, T value) {
        Map<Thread,Map<Object,Object>> thr = stateFor(scope.getClassLoader()).threadValues;
        Thread t = Thread.currentThread();
        // Only the current thread writes the entry under its own key, so this get followed by put
        // needs no atomic step.
        Map<Object,Object> threadMap = thr.get(t);
        if (threadMap == null) {
            threadMap = new HashMap<Object, Object>();
            thr.put(t, threadMap);
        }
        Object val = threadMap.get(key);
        // A stored null counts as absent, so a later call stores its value instead.
        if (val != null) {
            return (T)val;
        }
        threadMap.put(key, value);
        return value;
    }

    private static LoaderState stateFor(ClassLoader scope) {
        // The bootstrap loader is reported as null, so all bootstrap classes share one
        // fallbackState.
        if (scope == null) {
            return fallbackState;
        }
        LoaderState ret = null;
        try {
            // try to resolve from the cache before creating a new injection class
            ret = resolveState(scope);
        } catch (Throwable t) {
            // If injecting into the loader fails for any reason, the state is kept in loaderCaches
            // instead. That map holds both the loader and its state strongly.
            ProbeLog.logThrowable(t);
            ret = fallbackStateFor(scope);
        }
        return ret;
    }

    private static LoaderState fallbackStateFor(ClassLoader scope) {
        LoaderState in = loaderCaches.get(scope);
        if (in == null) {
            in = new LoaderState();
            loaderCaches.put(scope, in);
        }
        return in;
    }

    /**
     * Resolves the mapping to a container. If the container does not exist, it is created.
     * @param scope classLoader for which we want to create or retrieve the container
     * @return resolved container
     */
    private static LoaderState resolveState(ClassLoader scope) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // Lock-free fast path. loaderRefs is volatile and is replaced as a whole, never changed in
        // place.
        LoaderState ret = cachedState(scope);
        if (ret != null) {
            return ret;
        }
        synchronized (lock) {
            // Checked again under the lock so only one thread defines the injection class for this
            // loader. The JVM rejects a second definition of the same class name in one loader.
            ret = cachedState(scope);
            if (ret != null) {
                return ret;
            }
            ret = createState(scope, false);
        }
        return ret;
    }

    /**
     *
     * @param scope CL identifying the holder
     * @return the cached state, or null if none was registered
     */
    private static LoaderState cachedState(ClassLoader scope) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        // The only strong reference to the state is the injected class's static field. The weak
        // reference keeps this map from holding the state alive on its own.
        WeakReference<LoaderState> ref = loaderRefs.get(scope);
        LoaderState hld;

        if (ref != null) {
            hld = ref.get();
            if (hld != null) {
                return hld;
            }
            ProbeLog.log("reference was cleared for class loader " + scope);
            // the weak reference was cleared. The injection class is already defined in the loader,
            // so load it and re-create the holder.
            synchronized (lock) {
                // The class already exists in this loader, so mustLoad=true loads it rather than
                // defining it again. Java monitors are reentrant, so taking the lock here is fine
                // when resolveState already holds it.
                hld = createState(scope, true);
            }
            return hld;
        }
        return null;
    }

    /**
     * Defines a new injection class in the target classloader, which will act as a holder and locator of the actual
     * container instance.
     * @param scope ClassLoader to inject the class
     * @return injected Class
     */
    private static Class defineInjectionClass(ClassLoader scope) {
        // leverage a single class definition from a single byte[]
        if (injectionBytes == null) {
            // Only reached from createState under the lock, so the bytes are built once and then
            // reused for every loader.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            // Generates a final class extending Object with a private static volatile Object
            // field. Because the field's type is Object, any loader can hold a LoaderState without
            // seeing that type.
            cw.visit(Opcodes.V1_5, Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, INJECTION_CLASS_NAME,
                    null, "java/lang/Object", null);
            cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, CONTAINER_FIELD,
                    "Ljava/lang/Object;", null, null);
            cw.visitEnd();
            injectionBytes = cw.toByteArray();
        }
        return ProbeClassLoader.defineClass(INJECTION_CLASS_DOTTED, injectionBytes, scope);
    }

    private static LoaderState createState(ClassLoader scope, boolean mustLoad) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        // mustLoad=true is used when the class was already defined earlier and only the reference
        // was lost.
        Class injectClz = mustLoad ? scope.loadClass(INJECTION_CLASS_DOTTED) : defineInjectionClass(scope);
        LoaderState holder = new LoaderState();
        Field f = injectClz.getDeclaredField(CONTAINER_FIELD);
        // The field is private, so it must be made accessible before set.
        MethodLookup.makeAccessible(f);
        // A null target is used because the field is static.
        f.set(null, holder);
        // refresh the loaderRefs
        CopyOnWriteMap<ClassLoader, WeakReference<LoaderState>> newRefs =
            new CopyOnWriteMap<ClassLoader, WeakReference<LoaderState>>(loaderRefs);
        newRefs.put(scope, new WeakReference<LoaderState>(holder));
        loaderRefs = newRefs;
        return holder;
    }
}

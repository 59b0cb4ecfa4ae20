package com.zendeno.agent.util.reflect;

import com.zendeno.agent.util.logging.MessageUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.CheckReturnValue;

/**
 * Base class for reflective access. Unresolved members are represented by sentinel values that are resolved lazily.
 */
public abstract class HttpConstants {
    /**
     * Sentinel fields are set once in the static block. Each stays null if its lookup there fails.
     */
    public static Field sentinelField;
    public static Method sentinelMethod;
    public static Constructor sentinelConstructor;
    /**
     * Sentinels are compared by identity only.
     */
    public static final Class sentinelClass = Placeholder.class;

    public static final Class[] NO_CLASSES = new Class[0];
    public static final Object[] NO_ARGS = new Object[0];
    static {
        try {
            // Placeholder declares both a field and a method named "a". getField and getMethod
            // pick them apart by kind.
            sentinelField = Placeholder.class.getField("a");
        } catch (Throwable t) {
            MessageUtil.debugOut(t);
        }
        try {
            sentinelMethod = Placeholder.class.getMethod("a");
        } catch (Throwable t) {
            MessageUtil.debugOut(t);
        }
        try {
            sentinelConstructor = Placeholder.class.getConstructor();
        } catch (Throwable t) {
            MessageUtil.debugOut(t);
        }
    }

    /**
     * With swallow=false, only IllegalArgumentException (for example, a target of the wrong type)
     * propagates. Every other failure, and a null or sentinel field, yields null.
     */
    public Object getField(boolean swallow, Field f, Object target) throws IllegalArgumentException {
        if (f == null) {
            return null;
        }
        // The sentinel means "not resolved yet", so its value is never read.
        if (f == sentinelField) {
            return null;
        }
        try {
            return f.get(target);
        } catch (IllegalArgumentException ex) {
            if (!swallow) {
                throw ex;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public Object invokeMethod(boolean swallow, Method f, Object target) throws IllegalArgumentException {
        return doInvoke(swallow, f, target, HttpConstants.NO_ARGS);
    }

    public Object invokeMethodArgs(boolean swallow, Method m, Object target, Object... args) throws IllegalArgumentException {
        return doInvoke(swallow, m, target, args);
    }

    /**
     * Same contract as getField. An exception thrown by the invoked method is also turned into
     * null.
     */
    private static Object doInvoke(boolean swallow, Method m, Object target, Object[] args) {
        if (m == null) {
            return null;
        }
        if (m == sentinelMethod) {
            return null;
        }
        try {
            return m.invoke(target, args);
        } catch (IllegalArgumentException ex) {
            if (!swallow) {
                throw ex;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public Object createInstance(boolean swallow, Constructor c, Object... args) throws IllegalArgumentException {
        return doCreate(swallow, c, args);
    }

    private static Object doCreate(boolean swallow, Constructor c, Object[] args) {
        if (c == null) {
            return null;
        }
        if (c == sentinelConstructor) {
            return null;
        }
        try {
            return c.newInstance(args);
        } catch (IllegalArgumentException ex) {
            if (!swallow) {
                throw ex;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    @CheckReturnValue
    public Class resolveClass(Class ret, Object scopeLoaderRef, String scopeClassName) {
        // Anything other than the sentinel, including null, is returned unchanged.
        if (ret != sentinelClass) {
            return ret;
        }
        // Loads and initializes the class through the loader of scopeLoaderRef's class. Yields
        // null when scopeLoaderRef is null or the class is not found.
        return MethodLookup.findClassFromObject(scopeLoaderRef, scopeClassName).type;
    }

    /**
     * Checks whether the object is an instance of the class. Returns false for a null object, a null class or
     * the sentinel class.
     */
    protected boolean isInstanceOf(Class cls, Object o) {
        if (o == null || cls == null || cls == sentinelClass) {
            return false;
        }
        return cls.isInstance(o);
    }

    /**
     * If the method has default value (sentinelMethod), looks up the public method. Otherwise
     * returns the input object.
     */
    @CheckReturnValue
    public Method resolveMethod(Method defaultValue, Class clz, String m) {
        // Only the sentinel triggers a lookup. A null defaultValue stays null, and the result may
        // be null when nothing matches.
        if (defaultValue == sentinelMethod) {
            return MethodLookup.findPublicMethod(clz, m).method;
        }
        return defaultValue;
    }

    @CheckReturnValue
    public Method resolveMethodWithParams(Method defaultValue, Class clz, String m, Class... params) {
        if (defaultValue == sentinelMethod) {
            return MethodLookup.findPublicMethod(clz, m, params).method;
        }
        return defaultValue;
    }

    @CheckReturnValue
    public Method resolveDeclaredMethod(Method defaultValue, Class clz, String m) {
        if (defaultValue == sentinelMethod) {
            return MethodLookup.findMethodHierarchy(clz, m, HttpConstants.NO_CLASSES).method;
        }
        return defaultValue;
    }
    @CheckReturnValue
    public Method resolveMethodInHierarchy(Method defaultValue, Class loader, String hClzName, String mName) {
        if (defaultValue == sentinelMethod) {
            // If hClzName cannot be loaded through the loader of the given class, the search
            // starts from that class itself.
            Class base = MethodLookup.findClassFromClass(loader, hClzName).type;
            if (base == null) {
                base = loader;
            }
            return MethodLookup.findMethodHierarchy(base, mName, HttpConstants.NO_CLASSES).method;
        }
        return defaultValue;
    }

    @CheckReturnValue
    public Field resolveField(Field defaultValue, Class clz, String fld) {
        if (defaultValue == sentinelField) {
            return MethodLookup.findFieldHandle(clz, fld).field;
        }
        return defaultValue;
    }

    @CheckReturnValue
    public Field resolveFieldInHierarchy(Field defaultValue, Class loader, String fClz, String fld) {
        if (defaultValue == sentinelField) {
            Class base = MethodLookup.findClassFromClass(loader, fClz).type;
            if (base == null) {
                base = loader;
            }
            return MethodLookup.findFieldHandle(base, fld).field;
        }
        return defaultValue;
    }

    /**
     * Performs caching of a looked-up value. It defensively holds a weak reference. It uses
     * <b>ScopedCache</b> facility to hold the value in a class loader scope <b>per thread</b>. The scope
     * is determined from the instance of passed object - in the ClassLoader scope the
     * lookuped value will live. ClassLoader scopes can go away, to release potentially consumed
     * resources.
     */
    public static abstract class CachedLookup<H> {
        /**
         * Shared by every thread that uses this instance. It is only a fast path, and it may be
         * cleared by the garbage collector.
         */
        private WeakReference<H> cached = null;

        /**
         * Looks up the per-thread value in the ClassLoader scope of the <b>scopeObj</b> class.
         * Can return <b>null</b>.
         */
        public H lookupFor(Object scopeObj, boolean clear) {
            // clear=true forces computeValue to run again. computeValue also runs on every
            // fast-path miss, even when cacheForThread then returns an earlier value.
            if (cached != null && !clear) {
                H value = cached.get();
                if (value != null) {
                    return value;
                }
            }
            // The key is the concrete subclass, so each lookup type has one entry per loader and
            // thread. scopeObj must be non-null.
            cached = new WeakReference<H>(ScopedCache.cacheForThread(scopeObj.getClass(), getClass(), computeValue()));
            return cached.get();
        }

        /**
         * Looks up the per-thread value in the ClassLoader scope of the <b>scopeClazz</b> class.
         * Can return <b>null</b>.
         */
        public H lookup(Class scopeClazz, boolean clear) {
            if (cached != null && !clear) {
                H value = cached.get();
                if (value != null) {
                    return value;
                }
            }
            cached = new WeakReference<H>(ScopedCache.cacheForThread(scopeClazz, getClass(), computeValue()));
            return cached.get();
        }

        /**
         * Computes the value to be cached
         */
        protected abstract H computeValue();
    }

}

/*
 * Resolves reflective classes, methods and fields lazily. Callers hold a sentinel (NO_CLASS,
 * NO_FIELD or NO_METHOD) until a resolve method replaces it with an AccessUtil lookup result,
 * which is null when nothing matches. getFieldValue and the invoke methods treat both null and the
 * sentinel as unresolved and return null without calling reflection. Errors are swallowed, except
 * that an IllegalArgumentException is rethrown when failSilently is false. CachedLookup keeps a
 * per-thread value in ClassLoaderStores, keyed by its concrete subclass and held behind a weak
 * reference.
 */
package com.zendeno.agent.util.reflect;

import com.zendeno.agent.util.logging.MessageUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.CheckReturnValue;

/**
 * Base class to defensively access classes, fields and methods when their availability may not be guaranteed.
 * Unresolved members are represented by placeholders and resolved lazily.
 *
 * There are several options for the kind of members to look up:
 * <ul>
 *     <li>name-based vs. reference-based</li>
 *     <li>exact classes vs. hierarchy lookup</li>
 *     <li>public member lookup only vs. arbitrary scope</li>
 * </ul>
 */

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "unused"})
public abstract class SafeReflector {
    // The resolve methods compare against this by identity, so only this exact class means "not
    // yet resolved".
    public static final Class NO_CLASS = Placeholder.class;
    public static Field NO_FIELD;
    public static Method NO_METHOD;
    public static final Class[] NO_PARAM_TYPES = new Class[0];
    public static final Object[] NO_ARGS = new Object[0];

    static {
        try {
            // getField and getMethod only see public members, which is why Placeholder declares
            // both as public; a failure is logged and leaves the sentinel null.
            NO_FIELD = Placeholder.class.getField("a");
        } catch (Throwable e) {
            MessageUtil.debugOut(e);
        }
        try {
            NO_METHOD = Placeholder.class.getMethod("a");
        } catch (Throwable e) {
            MessageUtil.debugOut(e);
        }
    }

    public abstract static class CachedLookup<H> {
        private WeakReference<H> cached = null;

        protected abstract H create();

        /**
         * Returns the weakly cached value unless renew is set or the value was collected.
         * Otherwise it asks the store of the receiver's class loader for this thread's value keyed
         * by the subclass. create() runs on every miss, even when the store already holds a value,
         * and the stored value then wins.
         */
        public H lookupFor(Object receiver, boolean renew) {
            H h;
            if (cached != null && !renew) {
                h = cached.get();
                if (h != null) {
                    return h;
                }
            }
            // The field keeps the value of the most recent call, from whichever thread made it.
            cached = new WeakReference<H>(ClassLoaderStores.getOrPutPerThread(receiver.getClass(), getClass(), create()));
            return cached.get();
        }

        /**
         * Same as lookupFor, but takes the class loader from clazz directly, so no instance is
         * needed.
         */
        public H lookupForClass(Class clazz, boolean renew) {
            H h;
            if (cached != null && !renew) {
                h = cached.get();
                if (h != null) {
                    return h;
                }
            }
            cached = new WeakReference<H>(ClassLoaderStores.getOrPutPerThread(clazz, getClass(), create()));
            return cached.get();
        }
    }

    // For example, with failSilently false, a receiver of the wrong type makes field.get throw
    // IllegalArgumentException, which propagates. A null receiver for an instance field throws
    // NullPointerException, which is caught and yields null.
    public Object getFieldValue(boolean failSilently, Field field, Object receiver) throws IllegalArgumentException {
        if (field == null || field == NO_FIELD) return null;

        try {
            return field.get(receiver);
        } catch (IllegalArgumentException e) {
            if (!failSilently) {
                throw e;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    public Object invokeMethod(boolean failSilently, Method method, Object receiver) throws IllegalArgumentException {
        return invokeMethodInternal(failSilently, method, receiver, NO_ARGS);
    }

    public Object invokeMethodWithArgs(boolean failSilently, Method method, Object receiver, Object... args) throws IllegalArgumentException {
        return invokeMethodInternal(failSilently, method, receiver, args);
    }

    @SuppressWarnings("JavaDoc")
    private static Object invokeMethodInternal(boolean failSilently, Method method, Object receiver, Object[] args) {
        if (method == null || method == NO_METHOD) return null;

        try {
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException and
            // yield null.
            return method.invoke(receiver, args);
        } catch (IllegalArgumentException e) {
            if (!failSilently) {
                throw e;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    @CheckReturnValue
    public Class resolveClass(Class initOut, Object instance, String classNameIfInitializing) {
        Class cls = initOut;

        // Only the sentinel triggers loading, so a lookup that failed once stores null and is not
        // retried.
        if (cls == NO_CLASS) {
            cls = AccessUtil.classFromInstance(instance, classNameIfInitializing).type;
        }
        return cls;
    }

    @CheckReturnValue
    public Method resolveMethod(Method initOut, Class instanceClass, String memberName) {
        Method m = initOut;

        if (m == NO_METHOD) {
            // With no parameter types this finds only a public no-arg method, including inherited
            // ones.
            m = AccessUtil.method(instanceClass, memberName).m;
        }
        return m;
    }

    @CheckReturnValue
    public Method resolveMethodWithTypes(Method initOut, Class instanceClass, String memberName, Class... paramTypes) {
        Method m = initOut;

        if (m == NO_METHOD) {
            m = AccessUtil.method(instanceClass, memberName, paramTypes).m;
        }
        return m;
    }

    @CheckReturnValue
    public Method resolveDeclaredMethod(Method initOut, Class instanceClass, String memberName) {
        Method m = initOut;

        if (m == NO_METHOD) {
            // Walks declared methods up the superclass chain, so non-public no-arg methods are
            // found too.
            m = AccessUtil.methodInHierarchy(instanceClass, memberName).m;
        }
        return m;
    }

    @CheckReturnValue
    public Method resolveMethodByClassName(Method initOut, Class instanceClass, String declaredOnClassName, String memberName) {
        Method m = initOut;

        if (m == NO_METHOD) {
            Class declaredOnClass = AccessUtil.classForName(instanceClass, declaredOnClassName).type;
            // If declaredOnClassName can't be loaded through instanceClass's loader, the search
            // starts at instanceClass instead.
            if (declaredOnClass == null) {
                declaredOnClass = instanceClass;
            }
            m = AccessUtil.methodInHierarchy(declaredOnClass, memberName).m;
        }
        return m;
    }

    @CheckReturnValue
    public Field resolveField(Field initOut, Class instanceClass, String memberName) {
        Field f = initOut;

        if (f == NO_FIELD) {
            // Searches declared fields of any visibility, moving upward through superclasses.
            f = AccessUtil.field(instanceClass, memberName).field;
        }
        return f;
    }

    @CheckReturnValue
    public Field resolveFieldByClassName(Field initOut, Class instanceClass, String declaredOnClassName, String fieldName) {
        Field f = initOut;

        if (f == NO_FIELD) {
            Class declaredOnClass = AccessUtil.classForName(instanceClass, declaredOnClassName).type;
            if (declaredOnClass == null) {
                declaredOnClass = instanceClass;
            }
            f = AccessUtil.field(declaredOnClass, fieldName).field;
        }
        return f;
    }
}

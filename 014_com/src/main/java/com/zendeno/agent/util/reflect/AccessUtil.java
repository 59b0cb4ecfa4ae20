package com.zendeno.agent.util.reflect;

import com.zendeno.agent.ThreadSupportProvider;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Provides lazy access to classes and their methods and fields.
 */

@SuppressWarnings({"WeakerAccess", "unchecked", "UnusedDeclaration", "unused"})
public class AccessUtil {
    private static final Object NOT_FOUND = new Object();

    public static final Class[] NO_TYPES = new Class[0];
    public static final Object[] NO_VALUES = new Object[0];

    /**
     * Loads a class by name with the class loader of the given instance, using a privileged action.
     *
     * @param instance the object whose class loader is used, or null
     * @param source the fully qualified name of the class to load
     * @return a handle holding the class, or null if it could not be loaded
     */
    public static ClassHandle classFromInstance(final Object instance, final String source) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassHandle>() {
            public ClassHandle lookup() {
                return findClassFromInstance(instance, source);
            }

            public ClassHandle run() {
                return lookup();
            }
        });
    }

    private static ClassHandle findClassFromInstance(final Object instance, final String source) {
        Class cls = null;
        try {
            if (instance != null) {
                cls = Class.forName(source, true, instance.getClass().getClassLoader());
            }
        } catch (Throwable ignored) {
        }
        return new ClassHandle(cls);
    }

    /**
     * Loads a class by name with the class loader of the given class, using a privileged action.
     *
     * @param inputClass the class whose class loader is used, or null
     * @param source the fully qualified name of the class to load
     * @return a handle holding the class, or null if it could not be loaded
     */
    public static ClassHandle classForName(final Class inputClass, final String source) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassHandle>() {
            public ClassHandle lookup() {
                return findClassForName(inputClass, source);
            }

            public ClassHandle run() {
                return lookup();
            }
        });
    }

    private static ClassHandle findClassForName(final Class inputClass, final String source) {
        Class cls = null;
        try {
            if (inputClass != null) {
                cls = Class.forName(source, true, inputClass.getClassLoader());
            }
        } catch (Throwable ignored) {
        }
        return new ClassHandle(cls);
    }

    /**
     * Looks up a declared field in the hierarchy of the class held by the given handle and makes it accessible.
     * @param initIn the handle of the class to start with, may be null or hold null
     * @param memberName the field name
     * @return a handle holding the field, or null if none was found
     */
    public static FieldHandle fieldOf(ClassHandle initIn, String memberName) {
        return initIn == null || initIn.type == null ? new FieldHandle(null) : field(initIn.type, memberName);
    }

    /**
     * Looks up a declared field in the class hierarchy and makes it accessible, using a privileged action.
     *
     * @param cls the receiving class
     * @param memberName the field name
     * @return a handle holding the field, or null if none was found
     */
    public static FieldHandle field(final Class cls, final String memberName) {
        FieldHandle out = AccessController.doPrivileged(new PrivilegedAction<FieldHandle>() {
            public FieldHandle lookup() {
                return findFieldInHierarchy(cls, memberName);
            }

            public FieldHandle run() {
                return lookup();
            }
        });
        return new FieldHandle(out.field);
    }

    private static FieldHandle findFieldInHierarchy(Class cls, String memberName) {
        Field f;
        Field[] out = new Field[1];

        Class tryCls = cls;
        // Walks up superclasses until the field is found; a SecurityException on setAccessible
        // ends the search with null.
        while (out[0] == null && tryCls != null) {
            try {
                tryCls = tryDeclaredField(tryCls, out, memberName);
            } catch (NoSuchFieldException ignored) {
                // Reaches here only when the class lacks the member, so the loop moves one level
                // up.
                tryCls = tryCls.getSuperclass();
            }
        }
        f = out[0];
        return new FieldHandle(f);
    }

    private static MethodInvoker findMethodInHierarchy(Class cls, String memberName, Class... argTypes) {
        Method m;
        Method[] out = new Method[1];

        Class tryCls = cls;
        while (out[0] == null && tryCls != null) {
            try {
                tryCls = tryDeclaredMethod(tryCls, out, memberName, argTypes);
            } catch (NoSuchMethodException ignored) {
                tryCls = tryCls.getSuperclass();
            }
        }
        m = out[0];
        return new MethodInvoker(m);
    }

    // Returns null on SecurityException to stop the caller's loop, otherwise the same class, which
    // the found result already ends.
    private static Class tryDeclaredField(Class tryCls, Field[] out, String memberName) throws NoSuchFieldException {
        out[0] = tryCls.getDeclaredField(memberName);
        try {
            // The field is kept only if it can be made accessible.
            setAccessible(out[0], true);
        } catch (SecurityException e) {
            out[0] = null;
            tryCls = null;
        }
        return tryCls;
    }

    private static Class tryDeclaredMethod(Class tryCls, Method[] out, String memberName, Class... argTypes) throws NoSuchMethodException {
        out[0] = tryCls.getDeclaredMethod(memberName, argTypes);
        try {
            setAccessible(out[0], true);
        } catch (SecurityException e) {
            out[0] = null;
            tryCls = null;
        }
        return tryCls;
    }

    /**
     * Looks up a public method of the class held by the given handle without having to refer to the class upfront.
     * @param initIn the handle of the class to search, may be null or hold null
     * @param memberName the method name which should have the given argument types
     * @param argTypes the exact array of argument types the target method should have
     * @return a wrapper holding the method, or null if none was found
     */
    public static MethodInvoker method(ClassHandle initIn, String memberName, Class... argTypes) {
        return initIn == null || initIn.type == null ? new MethodInvoker(null) : method(initIn.type, memberName, argTypes);
    }

    /**
     * Looks up a public method of a class and makes it accessible, using a privileged action.
     * @param cls the receiving class
     * @param memberName the method name which should have the given argument types
     * @param argTypes the exact array of argument types the target method should have
     * @return a wrapper holding the method, or null if none was found
     */
    public static MethodInvoker method(final Class cls, final String memberName, final Class... argTypes) {
        if (cls == null) {
            return new MethodInvoker(null);
        }
        MethodInvoker out = AccessController.doPrivileged(new PrivilegedAction<MethodInvoker>() {
            public MethodInvoker lookup() {
                return publicMethod(cls, memberName, argTypes);
            }

            public MethodInvoker run() {
                return lookup();
            }
        });
        return new MethodInvoker(out.m);
    }

    /**
     * Looks up a declared method in the class hierarchy, starting with the given class and continuing with its
     * superclasses, and makes it accessible, using a privileged action.
     * @param cls the class to start the search with
     * @param memberName the method name which should have the given argument types
     * @param argTypes the exact array of argument types the target method should have
     * @return a wrapper holding the method, or null if none was found
     */
    public static MethodInvoker methodInHierarchy(final Class cls, final String memberName, final Class... argTypes) {
        MethodInvoker out1 = AccessController.doPrivileged(new PrivilegedAction<MethodInvoker>() {
            public MethodInvoker lookup() {
                return findMethodInHierarchy(cls, memberName, argTypes);
            }

            public MethodInvoker run() {
                return lookup();
            }
        });

        return new MethodInvoker(out1.m);
    }

    private static MethodInvoker publicMethod(Class cls, String memberName, Class... argTypes) {
        try {
            // getMethod sees only public methods, including inherited ones, so private methods are
            // never found here.
            return new MethodInvoker(makeAccessible(cls.getMethod(memberName, argTypes)));
        } catch (NoSuchMethodException ignored) {
            return new MethodInvoker(null);
        }
    }

    /**
     * Allows verifying the existence and accessibility of types in an interface or class hierarchy. Note that the search
     * will continue within declared interfaces of the class before traversing the class hierarchy. Progress will be stopped
     * as soon as either the type, or the class hierarchy root was found.
     *
     * @param rootClass the class to start the search with
     * @param typeName the class or interface name to find in the given class hierarchy
     * @return the found type, or null
     */
    public static Class findTypeInHierarchy(Class rootClass, String typeName) {
        if (rootClass == null) {
            return null;
        }

        Class match;
        // Checks interfaces depth-first before superclasses, so an interface match wins over a
        // deeper superclass search.
        if (rootClass.getName().equals(typeName)) {
            match = rootClass;
        } else {
            Class[] interfaces = rootClass.getInterfaces();
            match = null;
            for (int i = 0; i < interfaces.length && match == null; i++) {
                match = findTypeInHierarchy(interfaces[i], typeName);
            }
            if (match == null) {
                // both of the recursive calls may return null if the element was not found in this hierarchy
                match = findTypeInHierarchy(rootClass.getSuperclass(), typeName);
            }
        }
        return match;
    }

    /**
     * Makes a member accessible using a privileged action.
     */
    public static <T extends AccessibleObject & Member> T makeAccessible(final T member) {

        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                setAccessible(member, true);
                return null;
            }
        });
        return member;
    }
    /**
     * Like {@link java.lang.reflect.AccessibleObject#setAccessible(boolean)}, but delegates to the agent-specific
     * access method.
     * @param ao the AccessibleObject (usually a Field) for which to change the accessibility flag
     * @param b the access flag
     */
    public static void setAccessible(AccessibleObject ao, boolean b) {
        ThreadSupportProvider.getSupport().setAccessible(ao, b);
    }

    public static Object fieldValue(Object target, Class cls, String className, String fieldName) throws NoSuchFieldException {
        // The private sentinel lets a field holding null be told apart from a missing one.
        Object o = fieldValueOr(target, cls, className, fieldName, NOT_FOUND);
        if (o == NOT_FOUND) {
            throw new NoSuchFieldException();
        }
        return o;
    }

    public static Object fieldValueOr(final Object target, Class cls, String className, final String fieldName, Object notFound) {
        if (className != null) {
            // With a className, the search moves up to that superclass; if none matches, cls
            // becomes null and notFound is returned.
            while (cls != null && !cls.getName().equals(className)) {
                cls = cls.getSuperclass();
            }
        }

        if (cls != null) {
            try {
                Field f = cls.getDeclaredField(fieldName);
                setAccessible(f, true);
                return f.get(target);
            } catch (SecurityException e) {
                final Class owner = cls;
                try {
                    return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() throws NoSuchFieldException, IllegalAccessException {
                            Field f = owner.getDeclaredField(fieldName);
                            setAccessible(f, true);
                            return f.get(target);
                        }
                    });
                } catch (PrivilegedActionException ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
        return notFound;
    }
}

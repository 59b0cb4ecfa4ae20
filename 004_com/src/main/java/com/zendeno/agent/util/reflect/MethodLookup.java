/*
 * Resolves classes, fields, methods and constructors by name and returns them in handle objects
 * whose member is null when nothing was found, so callers check the handle instead of catching
 * exceptions. Most lookups run inside AccessController.doPrivileged through small local action
 * classes, and found members are made accessible through the ThreadSupportProvider support object
 * before being returned. Class lookups load by name through the loader of a given object or class;
 * hierarchy searches walk superclasses for declared members, while public lookups use getMethod
 * and getConstructor. readField and readFieldOrDefault read a field's value directly, retrying
 * privileged after a SecurityException.
 */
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

public class MethodLookup {
    /**
     * Private marker used as the default by readField, so a field whose value is null is not
     * mistaken for a failed read; no outside caller can pass this object.
     */
    private static final Object NOT_FOUND = new Object();
    public static final Class[] EMPTY_CLASSES = new Class[0];
    /**
     * Shared empty argument array, used by MethodHandle.invokeNoArgs.
     */
    public static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Loads the class through the loader of obj's runtime class; the handle's type is null when
     * obj is null or loading fails.
     */
    public static ClassHandle findClassFromObject(final Object obj, final String name) {
        class ClassFromObjectAction implements PrivilegedAction<ClassHandle> {
            @Override
            public ClassHandle run() {
                return loadClassFromLoader(obj, name);
            }
        }

        return AccessController.doPrivileged(new ClassFromObjectAction());
    }

    private static ClassHandle loadClassFromLoader(final Object obj, final String name) {
        Class ret = null;
        // Class.forName is called with initialize set to true, so static initializers run; any
        // Throwable, including initializer and linkage errors, is swallowed and leaves ret null.
        try {
            if (obj != null) {
                ret = Class.forName(name, true, obj.getClass().getClassLoader());
            }
        } catch (Throwable t) {
        }
        return new ClassHandle(ret);

    }

    /**
     * Same as findClassFromObject, but uses the given class's own loader instead of an instance's.
     */
    public static ClassHandle findClassFromClass(final Class obj, final String name) {
        class ClassFromClassAction implements PrivilegedAction<ClassHandle> {
            @Override
            public ClassHandle run() {
                return loadClassFromClass(obj, name);
            }
        }

        return AccessController.doPrivileged(new ClassFromClassAction());
    }

    private static ClassHandle loadClassFromClass(final Class obj, final String name) {
        Class ret = null;
        try {
            if (obj != null) {
                ret = Class.forName(name, true, obj.getClassLoader());
            }
        } catch (Throwable t) {
        }
        return new ClassHandle(ret);

    }

    /**
     * A null ClassHandle, or one with a null type, gives an empty handle without searching.
     */
    public static FieldHandle findField(final ClassHandle clsH, final String fieldName) {
        if (clsH == null || clsH.type == null) {
            return new FieldHandle(null);
        }
        return findFieldHandle(clsH.type, fieldName);
    }

    /**
     * A null cls skips the search loop and yields an empty handle.
     */
    public static FieldHandle findFieldHandle(final Class cls, final String fieldName) {
        class FieldSearchAction implements PrivilegedAction<FieldHandle> {
            @Override
            public FieldHandle run() {
                return searchField(cls, fieldName);
            }
        }

        FieldHandle h = AccessController.doPrivileged(new FieldSearchAction());
        return new FieldHandle(h.field);
    }

    /**
     * Walks up from the given class: each step either sets ret[0], which ends the loop, or moves
     * to the superclass on NoSuchFieldException. Example: field x declared in B and the search
     * starts at C extends B; C throws, cls becomes B, and the field is found there. A
     * SecurityException from setAccessible clears both ret[0] and cls, so the walk stops with no
     * result rather than trying superclasses.
     */
    private static FieldHandle searchField(Class loader, final String fieldName) {
        Class cls = loader;
        // One-element array serves as an out-parameter, so lookupFieldInClass can return both the
        // field and the next class.
        Field[] ret = new Field[1];
        while (ret[0] == null && cls != null) {
            try {
                cls = lookupFieldInClass(cls, ret, fieldName);
            } catch (NoSuchFieldException ex) {
                cls = cls.getSuperclass();
            }
        }
        return new FieldHandle(ret[0]);

    }

    /**
     * Same walk as searchField, but matches declared methods by name and exact parameter types.
     */
    private static MethodHandle searchMethod(Class loader, final String fieldName, final Class... params) {
        Class cls = loader;
        Method[] ret = new Method[1];
        while (ret[0] == null && cls != null) {
            try {
                cls = lookupMethodInClass(cls, ret, fieldName, params);
            } catch (NoSuchMethodException ex) {
                cls = cls.getSuperclass();
            }
        }
        return new MethodHandle(ret[0]);

    }

    /**
     * If getDeclaredField throws, ret[0] is left unchanged. On success cls is returned unchanged,
     * and the caller's loop ends because ret[0] is set.
     */
    private static Class lookupFieldInClass(Class cls, Field[] ret, String fieldName) throws NoSuchFieldException {
        ret[0] = cls.getDeclaredField(fieldName);
        try {
            MethodLookup.setAccessible(ret[0], true);
        } catch (SecurityException ex) {
            ret[0] = null;
            cls = null;
        }
        return cls;
    }

    private static Class lookupMethodInClass(Class<?> cls, Method[] ret, String methodName, Class... params) throws NoSuchMethodException {
        ret[0] = cls.getDeclaredMethod(methodName, params);
        try {
            MethodLookup.setAccessible(ret[0], true);
        } catch (SecurityException ex) {
            ret[0] = null;
            cls = null;
        }
        return cls;
    }

    /**
     * Only public members match here, including inherited ones, because this delegates to
     * findPublicMethod.
     */
    public static MethodHandle findMethodOn(final ClassHandle clsH, final String methodName, final Class... params) {
        if (clsH == null || clsH.type == null) {
            return new MethodHandle(null);
        }
        return findPublicMethod(clsH.type, methodName, params);
    }

    /**
     * A null class returns an empty handle before any privileged code runs.
     */
    public static MethodHandle findPublicMethod(final Class cls, final String methodName, final Class... params) {
        if (cls == null) {
            return new MethodHandle(null);
        }
        class PublicMethodAction implements PrivilegedAction<MethodHandle> {
            @Override
            public MethodHandle run() {
                return getPublicMethod(cls, methodName, params);
            }
        }

        MethodHandle res = AccessController.doPrivileged(new PublicMethodAction());
        return new MethodHandle(res.method);
    }

    /**
     * Unlike findPublicMethod, this matches declared methods of any access along the superclass
     * chain. Methods declared only in interfaces are never reached, because getSuperclass does not
     * visit interfaces.
     */
    public static MethodHandle findMethodHierarchy(final Class cls, final String methodName, final Class... params) {
        class HierarchyMethodAction implements PrivilegedAction<MethodHandle> {
            @Override
            public MethodHandle run() {
                return searchMethod(cls, methodName, params);
            }
        }

        MethodHandle res = AccessController.doPrivileged(new HierarchyMethodAction());
        return new MethodHandle(res.method);
    }

    /**
     * The found method is also marked accessible, which suppresses Java access checks on later
     * invoke calls. NoSuchMethodException gives an empty handle.
     */
    private static MethodHandle getPublicMethod(Class<?> cls, String methodName, Class... params) {
        try {
            return new MethodHandle(MethodLookup.makeAccessible(cls.getMethod(methodName, params)));
        } catch (NoSuchMethodException ex) {
            return new MethodHandle(null);
        }
    }
    
    /**
     * Depth-first search by exact binary name: first the class itself, then each interface
     * recursively with its superinterfaces, then the superclass chain. A match through an
     * interface therefore wins over one further up the class chain; null is returned when nothing
     * matches.
     */
    public static Class findTypeInHierarchy(Class<?> cls, String mustHaveName) {
        if (cls == null) {
            return null;
        }
        String clzName = cls.getName();
        if (clzName.equals(mustHaveName)) {
            return cls;
        }
        for (Class<?> i : cls.getInterfaces()) {
            Class found = findTypeInHierarchy(i, mustHaveName);
            if (found != null) {
                return found;
            }
        }
        return findTypeInHierarchy(cls.getSuperclass(), mustHaveName);
    }

    /**
     * Returns the same member it was given, so calls can be chained, as in getPublicMethod and
     * findConstructor.
     */
    public static <T extends AccessibleObject & Member> T makeAccessible(final T member) {
        class AccessibleAction implements PrivilegedAction<Object> {
            @Override
            public Object run() {
                setAccessible(member, true);
                return null;
            }
        }
        AccessController.doPrivileged(new AccessibleAction());
        return member;
    }

    /**
     * Bypasses fields/method security modifiers
     */
    public static void setAccessible(AccessibleObject accessibleObject, boolean flag) {
        // The flag change is delegated to the support object; lookupFieldInClass,
        // lookupMethodInClass and readFieldOrDefault catch a SecurityException from this call.
        ThreadSupportProvider.getSupport().setAccessible(accessibleObject, flag);
    }

    /**
     * Returns value of the instance field, or throws a NoSuchFieldException. Uses reflection
     * primitives; swallows security exceptions, by retrying within a PrivilegedAction
     *
     * @param superCls if not null, the method will walk superclass until superClz is found
     * @param fieldName field name to lookup
     * @return the field contents
     * @throws NoSuchFieldException if the field value could not be read
     */
    public static Object readField(Object target, Class cls, String superCls,
                                   final String fieldName) throws NoSuchFieldException {
        // NOT_FOUND can only come back as the default, so a legitimately null field value is
        // returned as null; the thrown exception has no message.
        Object o = readFieldOrDefault(target, cls, superCls, fieldName, NOT_FOUND);
        if (o == NOT_FOUND) {
            throw new NoSuchFieldException();
        } else {
            return o;
        }
    }

    /**
     * Returns value of the instance field. If any of reflection primitives throws exception,
     * causing the field value is not read, the method returns the default value given. Can be
     * used to return "uninitialized" or "not found" markers. Uses reflection
     * primitives; swallows security exceptions, by retrying within a PrivilegedAction
     *
     * @param superCls if not null, the method will walk superclass until superClz is found
     * @param fieldName field name to lookup
     * @param defaultValue default/error value to return.
     * @return the field contents
     */
    public static Object readFieldOrDefault(final Object target, Class cls, String superCls,
                                            final String fieldName, final Object defaultValue) {
        // Climbs from cls to the first class whose name equals superCls. Example: C extends B,
        // superCls "B"; C does not match, so cls becomes B. If no class matches, cls ends as null
        // and the default is returned.
        if (superCls != null) {
            while (cls != null && (!cls.getName().equals(superCls))) {
                cls = cls.getSuperclass();
            }
        }
        if (cls == null) {
            return defaultValue;
        }
        try {
            // Only fields declared directly on the chosen class are read; inherited fields are not
            // searched. A missing field or a target of the wrong type lands in the Throwable catch
            // and returns the default.
            Field f = cls.getDeclaredField(fieldName);
            setAccessible(f, true);
            return f.get(target);
        } catch (SecurityException ex) {
            // A SecurityException triggers one retry of the same steps inside a privileged action.
            // tien is a final copy because cls is reassigned above, and a local class can capture
            // only final or effectively final variables.
            final Class tien = cls;
            class FieldReadAction implements PrivilegedExceptionAction<Object> {
                @Override
                public Object run() throws NoSuchFieldException, IllegalAccessException {
                    Field f = tien.getDeclaredField(fieldName);
                    setAccessible(f, true);
                    return f.get(target);
                }
            }
            try {
                // Checked failures from run arrive wrapped in PrivilegedActionException and are
                // swallowed, so the default is returned.
                return AccessController.doPrivileged(new FieldReadAction());
            } catch (PrivilegedActionException ex2) {

            }
        } catch (Throwable t) {

        }
        return defaultValue;
    }

    /**
     * Matches only a public constructor with exactly these parameter types, makes it accessible,
     * and gives an empty handle when none exists.
     */
    public static ConstructorHandle findConstructor(final Class cls, final Class... args) {
        class ConstructorAction implements PrivilegedAction<ConstructorHandle> {
            @Override
            public ConstructorHandle run() {
                try {
                    return new ConstructorHandle(MethodLookup.makeAccessible(cls.getConstructor(args)));
                } catch (NoSuchMethodException ex) {
                    return new ConstructorHandle(null);
                }
            }
        }

        return AccessController.doPrivileged(new ConstructorAction());
    }


}

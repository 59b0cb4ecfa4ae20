/*
 * Looks up classes, fields, methods and constructors by name through reflection and returns them
 * wrapped in ClassHandle, FieldHandle, MethodHandle or ConstructorHandle. A handle holds null when
 * a lookup fails, instead of the call throwing. Most lookups run inside ThreadSupportProvider's
 * doPrivileged, and found members are made accessible through the same provider. Field lookups and
 * findMethodWithSupers walk the superclass chain upward, while findMethod and findConstructor see
 * only public members. getFieldValueOrDefault reads a field value directly, and the MISSING
 * sentinel lets getFieldValue tell a failed read from a field that holds null.
 */
package com.zendeno.agent.util.reflect;

import com.zendeno.agent.ThreadSupportProvider;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public class ReflectionHelper {

    /**
     * Private identity object that no field value can equal, so getFieldValue treats it as the
     * not-found marker while a stored null still comes back as null.
     */
    private static final Object MISSING = new Object();
    public static final Class[] NO_CLASSES = new Class[0];
    public static final Object[] NO_ARGS = new Object[0];

    /**
     * A null object gives a ClassHandle holding null, as does any load failure.
     */
    public static ClassHandle findClassByObject(final Object object, final String className) {
        return ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    return loadClassByObject(object, className);
        });
    }

    /**
     * Loads the class with the class loader that defined the class of the given object.
     */
    private static ClassHandle loadClassByObject(Object callerClassObject, String className) {
        Class resultClass = null;
        try {
            if (callerClassObject != null) {
                ClassLoader classLoader = callerClassObject.getClass().getClassLoader();
                // Initializes the class on load; any failure, including linkage errors, yields a
                // ClassHandle holding null.
                resultClass = Class.forName(className, true, classLoader);
            }
        }
        catch (Throwable e) {
            // ignore
        }
        return new ClassHandle(resultClass);
    }

    /**
     * Same as findClassByObject but starts from a Class; a null class or any load failure gives a
     * ClassHandle holding null.
     */
    public static ClassHandle findClassByClass(final Class callerClass, final String className) {
        return ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    return loadClassByClass(callerClass, className);
        });
    }

    /**
     * A class from the bootstrap loader has a null class loader, which Class.forName then treats
     * as the bootstrap loader.
     */
    private static ClassHandle loadClassByClass(Class callerClass, String className) {
        Class resultClass = null;
        try {
            if (callerClass != null) {
                ClassLoader classLoader = callerClass.getClassLoader();
                resultClass = Class.forName(className, true, classLoader);
            }
        }
        catch (Throwable e) {
            // ignore
        }
        return new ClassHandle(resultClass);
    }

    /**
     * A null holder or an unresolved holder class gives an empty FieldHandle instead of a
     * NullPointerException.
     */
    public static FieldHandle findFieldByHolder(ClassHandle holder, final String fieldName) {
        if (holder == null || holder.type == null) {
            return new FieldHandle(null);
        }
        return findField(holder.type, fieldName);
    }

    public static FieldHandle findField(final Class aClass, final String fieldName) {
        // A null class skips the hierarchy loop and comes back as an empty handle.
        FieldHandle field = ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    return findFieldInHierarchy(aClass, fieldName);
        });
        // Rewraps the result so callers always get a fresh FieldHandle, holding null when nothing was
        // found.
        return new FieldHandle(field.field);
    }

    private static FieldHandle findFieldInHierarchy(Class aClass, String fieldName) {
        // One-element array used as an out-parameter, so lookupDeclaredField can fill in the field
        // while returning the next class to search.
        Field foundField[] = new Field[] { null };
        Class currentClass = aClass;
        // Stops once a field is found, or when the chain runs past java.lang.Object or
        // lookupDeclaredField returns null. Example: for C extends B, where B declares the field,
        // C throws NoSuchFieldException, so the loop moves to B and finds it. Interfaces are never
        // searched.
        while (foundField[0] == null && currentClass != null) {
            try {
                currentClass = lookupDeclaredField(currentClass, foundField, fieldName);
            }
            catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return new FieldHandle(foundField[0]);
    }

    private static MethodHandle findMethodInHierarchy(Class aClass, String methodName, Class... params) {
        Method resultMethod[] = new Method[] { null };
        Class currentClass = aClass;
        // Same walk as for fields. Parameter types must match the declaration exactly, and a
        // method declared in a subclass hides any in its superclasses.
        while (resultMethod[0] == null && currentClass != null) {
            try {
                currentClass = lookupDeclaredMethod(currentClass, resultMethod, methodName, params);
            }
            catch (NoSuchMethodException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return new MethodHandle(resultMethod[0]);
    }

    /**
     * Returns the owner unchanged when the field was found and made accessible, and a
     * NoSuchFieldException tells the caller to try the superclass. A SecurityException clears both
     * the field and the returned class, which ends the search with nothing found instead of moving
     * on to superclasses.
     */
    private static Class lookupDeclaredField(Class fieldOwner,
                                             Field[] outputField,
                                             String fieldName) throws NoSuchFieldException {
        outputField[0] = fieldOwner.getDeclaredField(fieldName);
        try {
            setAccessible(outputField[0], true);
        }
        catch (SecurityException e) {
            fieldOwner = null;
            outputField[0] = null;
        }
        return fieldOwner;
    }

    private static Class lookupDeclaredMethod(Class<?> methodOwner,
                                              Method[] outputMethod,
                                              String methodName,
                                              Class... params) throws NoSuchMethodException {
        outputMethod[0] = methodOwner.getDeclaredMethod(methodName, params);
        try {
            setAccessible(outputMethod[0], true);
        }
        catch (SecurityException e) {
            methodOwner = null;
            outputMethod[0] = null;
        }
        return methodOwner;
    }

    public static MethodHandle findMethodByHolder(ClassHandle holder, final String methodName, final Class... params) {
        if (holder == null || holder.type == null) {
            return new MethodHandle(null);
        }
        return findMethod(holder.type, methodName, params);
    }

    /**
     * Uses Class.getMethod, so only public methods are found, inherited ones included. A null
     * class gives an empty handle before any privileged call.
     */
    public static MethodHandle findMethod(final Class aClass, final String methodName, final Class... params) {
        if (aClass == null) {
            return new MethodHandle(null);
        }
        MethodHandle method = ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    return findPublicMethod(aClass, methodName, params);
        });
        return new MethodHandle(method.method);
    }

    public static MethodHandle findMethodWithSupers(final Class aClass, final String methodName, final Class... params) {
        MethodHandle method = ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    return findMethodInHierarchy(aClass, methodName, params);
        });
        return new MethodHandle(method.method);
    }

    private static MethodHandle findPublicMethod(Class<?> aClass, String methodName, Class... params) {
        try {
            return new MethodHandle(makeAccessible(aClass.getMethod(methodName, params)));
        }
        catch (NoSuchMethodException e) {
            return new MethodHandle(null);
        }
    }

    /**
     * Searches depth first: the class itself, then each interface with its superinterfaces, then
     * the superclass chain. Example: ArrayList with "java.util.Collection" fails on ArrayList,
     * then reaches Collection through List. Matching is by name, so a same-named type from another
     * loader also matches. Returns null when nothing matches.
     */
    public static Class findSuperType(Class<?> aClass, String typeName) {
        if (aClass == null) return null;
        if (aClass.getName().equals(typeName)) {
            return aClass;
        }
        for (Class anInterface : aClass.getInterfaces()) {
            Class superType = findSuperType(anInterface, typeName);
            if (superType != null) {
                return superType;
            }
        }
        return findSuperType(aClass.getSuperclass(), typeName);
    }

    /**
     * Returns the same member, so a lookup and the accessibility change fit in one expression, as
     * findPublicMethod uses it.
     */
    public static <T extends AccessibleObject & Member> T makeAccessible(final T member) {
        ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    setAccessible(member, true);
                    return null;
        });
        return member;
    }

    public static void setAccessible(final AccessibleObject object, final boolean value) {
        ThreadSupportProvider.getSupport().setAccessible(object, value);
    }

    public static Object getFieldValue(Object holder,
                                       Class resultClass,
                                       String rootClassName,
                                       String fieldName) throws NoSuchFieldException {
        // Any failure to resolve or read the field comes back as MISSING and becomes a
        // NoSuchFieldException here, while a field holding null returns null.
        Object result = getFieldValueOrDefault(holder, resultClass, rootClassName, fieldName, MISSING);
        if (result == MISSING) {
            throw new NoSuchFieldException();
        }
        return result;
    }

    public static Object getFieldValueOrDefault(final Object holder, Class resultClass, final String rootClassName, final String fieldName, Object defaultValue) {
        // When a root class name is given, climbs from resultClass to the superclass with exactly
        // that name, and only that class's own declared fields are checked. Example: with C
        // extends B, resultClass C and rootClassName "B", the loop stops at B. No match leaves
        // resultClass null, and the default is returned.
        if (rootClassName != null) {
            while (resultClass != null && !resultClass.getName().equals(rootClassName)) {
                resultClass = resultClass.getSuperclass();
            }
        }
        if (resultClass != null) {
            try {
                final Class klaz = resultClass;
                Field field = klaz.getDeclaredField(fieldName);
                setAccessible(field, true);
                return field.get(holder);
            } catch (SecurityException e) {
                // Retries the same read inside doPrivileged when the direct attempt is refused.
                final Class klaz = resultClass;
                try {
                    return ThreadSupportProvider.getSupport().doPrivileged(() -> {
                                try {
                                    Field field = klaz.getDeclaredField(fieldName);
                                    setAccessible(field, true);
                                    return field.get(holder);
                                } catch (IllegalAccessException | NoSuchFieldException e1) {
                                    // The lambda cannot throw checked exceptions, so they are
                                    // wrapped here. The outer catch then swallows them, and the
                                    // default is returned.
                                    throw new RuntimeException(e1);
                                }
                    });
                } catch (Throwable e1) {
                    // can't do anything
                }
            } catch (Throwable e) {
                // can't do anything
            }
        }
        return defaultValue;
    }

    /**
     * Public constructors only, matched on exact argument types; an unknown signature gives a
     * ConstructorHandle holding null.
     */
    public static ConstructorHandle findConstructor(final Class<?> aClass, final Class... argTypes) {
        return ThreadSupportProvider.getSupport().doPrivileged(() -> {
                    try {
                        return new ConstructorHandle(makeAccessible(aClass.getConstructor(argTypes)));
                    }
                    catch (NoSuchMethodException e) {
                        return new ConstructorHandle(null);
                    }
        });
    }

}

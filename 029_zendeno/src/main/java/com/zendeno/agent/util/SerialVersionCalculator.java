/*
 * Rebuilds the byte stream that Java serialization hashes for a default serialVersionUID:
 * reflection data goes into a DataOutputStream in a fixed order and is then hashed with SHA.
 * MemberSignature pairs each field, constructor or method with its name and a JVM descriptor built
 * by typeDescriptor and methodDescriptor, and these records are sorted before writing. The
 * static-initializer test calls ObjectStreamClass's private hasStaticInitializer, which the static
 * block looks up once. Members added by instrumentation are filtered out while records are
 * collected, and markNativeMethod adds the native flag for methods that have a marker counterpart.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.util.reflect.ReflectionHelper;
import com.zendeno.agent.callee.ZendeNoCacheHolder;
import com.zendeno.agent.ThreadSupportProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Computes the default serialVersionUID of a class, leaving out the interface and members
 * that the profiler adds through instrumentation.
 */
public class SerialVersionCalculator {
    /**
     * Null when the lookup failed, in which case hasStaticInitializer reports false for every
     * class.
     */
    private static final Method hasStaticInitializerMethod;

    static {
        Method method = null;
        try {
            // The lookup runs as a doPrivileged action. NoSuchMethodException is wrapped so that
            // it reaches the outer catch, which prints it and leaves the field null.
            method = ThreadSupportProvider.getSupport().doPrivileged((Supplier<Method>) () -> {
                try {
                    final Method declaredMethod = ObjectStreamClass.class.getDeclaredMethod("hasStaticInitializer", new Class[]{Class.class});
                    ReflectionHelper.setAccessible(declaredMethod, true);
                    return declaredMethod;
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        hasStaticInitializerMethod = method;
    }

    /**
     * Follows the default serialVersionUID algorithm of Java serialization: name, modifiers,
     * interfaces, fields, static initializer, constructors and methods, hashed with SHA.
     * Non-Serializable classes and proxy classes return 0. The ZendeNoCacheHolder interface and
     * members named "__ejt_transient_cache" or "__ejt_nmp_*" are skipped so they don't change the
     * result.
     */
    public static long computeSerialVersionUid(Class clazz) {
        if (Serializable.class.isAssignableFrom(clazz) && !Proxy.isProxyClass(clazz)) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(clazz.getName());
                // 1553 keeps the public, final, interface and abstract bits.
                int classModifiers = clazz.getModifiers() & 1553;
                Method[] methods = clazz.getDeclaredMethods();
                // For an interface, the abstract bit follows whether it declares methods: it is
                // set when there is at least one and cleared through -1025 otherwise.
                if ((classModifiers & 512) != 0) {
                    classModifiers = methods.length > 0 ? classModifiers | 1024 : classModifiers & -1025;
                }

                out.writeInt(classModifiers);
                // Arrays write no interface names.
                if (!clazz.isArray()) {
                    Class[] interfaces = clazz.getInterfaces();
                    List<String> interfaceNames = new ArrayList<>(interfaces.length);
                    Class[] interfaceArray = interfaces;
                    int interfaceCount = interfaces.length;

                    for (int i = 0; i < interfaceCount; ++i) {
                        Class iface = interfaceArray[i];
                        // Compared by identity, so only this exact ZendeNoCacheHolder Class object
                        // is skipped.
                        if (iface != ZendeNoCacheHolder.class) {
                            interfaceNames.add(iface.getName());
                        }
                    }

                    // Sorting the names makes the output independent of getInterfaces order.
                    Collections.sort(interfaceNames);
                    Iterator<String> nameIterator = interfaceNames.iterator();

                    while (nameIterator.hasNext()) {
                        String interfaceName = nameIterator.next();
                        out.writeUTF(interfaceName);
                    }
                }

                Field[] fields = clazz.getDeclaredFields();
                List<MemberSignature> fieldSignatures = new ArrayList<>(fields.length);
                Field[] fieldArray = fields;
                int fieldCount = fields.length;

                int index;
                for (index = 0; index < fieldCount; ++index) {
                    Field field = fieldArray[index];
                    MemberSignature signature = new MemberSignature(field);
                    // The transient cache field is dropped here, so it never reaches the output.
                    if (!signature.memberName.equals("__ejt_transient_cache")) {
                        fieldSignatures.add(signature);
                    }
                }

                Collections.sort(fieldSignatures, (first, second) -> {
                    return first.memberName.compareTo(second.memberName);
                });
                Iterator<MemberSignature> fieldIterator = fieldSignatures.iterator();

                while (fieldIterator.hasNext()) {
                    MemberSignature signature = fieldIterator.next();
                    // 223 keeps public, private, protected, static, final, volatile and transient;
                    // the 136 tested below is static plus transient.
                    int modifiers = signature.member.getModifiers() & 223;
                    // private static and private transient fields are left out
                    if ((modifiers & 2) == 0 || (modifiers & 136) == 0) {
                        out.writeUTF(signature.memberName);
                        out.writeInt(modifiers);
                        // Field descriptors keep their slashes, so a String field writes
                        // "Ljava/lang/String;".
                        out.writeUTF(signature.descriptor);
                    }
                }

                // Written as a fixed record: name <clinit>, modifier 8 (static) and descriptor
                // ()V.
                if (hasStaticInitializer(clazz)) {
                    out.writeUTF("<clinit>");
                    out.writeInt(8);
                    out.writeUTF("()V");
                }

                Constructor[] constructors = clazz.getDeclaredConstructors();
                MemberSignature[] constructorSignatures = new MemberSignature[constructors.length];

                for (int i = 0; i < constructors.length; ++i) {
                    Constructor constructor = constructors[i];
                    constructorSignatures[i] = new MemberSignature(constructor);
                }

                // All constructors share the name <init>, so only the descriptor orders them;
                // sorting uses the slash form, before dots are substituted.
                Arrays.sort(constructorSignatures, (first, second) -> {
                    return first.descriptor.compareTo(second.descriptor);
                });
                MemberSignature[] constructorArray = constructorSignatures;
                index = constructorSignatures.length;

                for (int i = 0; i < index; ++i) {
                    MemberSignature signature = constructorArray[i];
                    // 3391 keeps public, private, protected, static, final, synchronized, native,
                    // abstract and strict; private constructors are left out.
                    int modifiers = signature.member.getModifiers() & 3391;
                    if ((modifiers & 2) == 0) {
                        out.writeUTF("<init>");
                        out.writeInt(modifiers);
                        out.writeUTF(signature.descriptor.replace('/', '.'));
                    }
                }

                // Marker methods are collected separately so markNativeMethod can match them by
                // name and descriptor.
                List<MemberSignature> nativeMarkers = new ArrayList<>();
                List<MemberSignature> methodSignatures = new ArrayList<>(methods.length);
                Method[] methodArray = methods;
                int methodCount = methods.length;

                for (int i = 0; i < methodCount; ++i) {
                    Method method = methodArray[i];
                    MemberSignature signature = new MemberSignature(method);
                    if (!signature.memberName.equals("__ejt_transient_cache")) {
                        methodSignatures.add(signature);
                        if (signature.memberName.startsWith("__ejt_nmp_")) {
                            nativeMarkers.add(signature);
                        }
                    }
                }

                // Overloads share a name, so ties are broken by descriptor; foo(I)V sorts before
                // foo(J)V.
                Collections.sort(methodSignatures, (first, second) -> {
                    int result = first.memberName.compareTo(second.memberName);
                    if (result == 0) {
                        result = first.descriptor.compareTo(second.descriptor);
                    }

                    return result;
                });
                Iterator<MemberSignature> methodIterator = methodSignatures.iterator();

                while (methodIterator.hasNext()) {
                    MemberSignature signature = methodIterator.next();
                    int modifiers = signature.member.getModifiers() & 3391;
                    // Marker methods are never written themselves; they only affect the modifiers
                    // of their counterpart.
                    if ((modifiers & 2) == 0 && !signature.memberName.startsWith("__ejt_nmp_")) {
                        out.writeUTF(signature.memberName);
                        out.writeInt(markNativeMethod(modifiers, signature, nativeMarkers));
                        // Method and constructor descriptors have '/' replaced by '.', so
                        // "(Ljava/lang/String;)V" becomes "(Ljava.lang.String;)V".
                        out.writeUTF(signature.descriptor.replace('/', '.'));
                    }
                }

                out.flush();
                MessageDigest digest = MessageDigest.getInstance("SHA");
                byte[] hash = digest.digest(bytes.toByteArray());
                long serialVersionUid = 0L;

                // The first eight hash bytes become the value in little-endian order: the loop
                // starts at hash[7] and shifts it upward, so hash[0] ends up in the low byte. Hash
                // bytes 01 02 03 04 05 06 07 08 give 0x0807060504030201.
                for (int i = Math.min(hash.length, 8) - 1; i >= 0; --i) {
                    serialVersionUid = serialVersionUid << 8 | (long)(hash[i] & 255);
                }

                return serialVersionUid;
            } catch (IOException e) {
                throw new InternalError();
            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException(e.getMessage());
            }
        } else {
            return 0L;
        }
    }

    // Adds the native flag if the method has a "__ejt_nmp_" counterpart with the same descriptor.
    private static int markNativeMethod(int modifiers, MemberSignature signature, List<MemberSignature> nativeMarkers) {
        Iterator<MemberSignature> iterator = nativeMarkers.iterator();

        MemberSignature marker;
        do {
            if (!iterator.hasNext()) {
                return modifiers;
            }

            marker = iterator.next();
        } while (!marker.descriptor.equals(signature.descriptor) || !marker.memberName.equals("__ejt_nmp_" + signature.memberName));

        return modifiers | 256;
    }

    /**
     * Returns false when the reflective Method is absent or when the call throws an access or
     * invocation error, after printing the stack trace.
     */
    private static boolean hasStaticInitializer(Class clazz) {
        if (hasStaticInitializerMethod != null) {
            try {
                // The target is a static method, so the receiver is null and the class is the
                // single argument.
                return (Boolean)hasStaticInitializerMethod.invoke((Object)null, clazz);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Builds a JVM type descriptor: one '[' per array dimension, then a primitive letter or L, the
     * name with slashes, and ';'. For example, int[][] gives "[[I" and String[] gives
     * "[Ljava/lang/String;".
     */
    static String typeDescriptor(Class type) {
        StringBuilder builder = new StringBuilder();

        while (type.isArray()) {
            builder.append('[');
            type = type.getComponentType();
        }

        if (type.isPrimitive()) {
            if (type == Integer.TYPE) {
                builder.append('I');
            } else if (type == Byte.TYPE) {
                builder.append('B');
            } else if (type == Long.TYPE) {
                builder.append('J');
            } else if (type == Float.TYPE) {
                builder.append('F');
            } else if (type == Double.TYPE) {
                builder.append('D');
            } else if (type == Short.TYPE) {
                builder.append('S');
            } else if (type == Character.TYPE) {
                builder.append('C');
            } else if (type == Boolean.TYPE) {
                builder.append('Z');
            } else {
                // void is the only primitive not handled above; any other type reaching here
                // throws InternalError.
                if (type != Void.TYPE) {
                    throw new InternalError();
                }

                builder.append('V');
            }
        } else {
            builder.append('L').append(type.getName().replace('.', '/')).append(';');
        }

        return builder.toString();
    }

    /**
     * Concatenates the parameter descriptors in order inside parentheses, then adds the return
     * descriptor; (int, String) returning boolean gives "(ILjava/lang/String;)Z".
     */
    private static String methodDescriptor(Class[] parameterTypes, Class returnType) {
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        Class[] types = parameterTypes;
        int count = parameterTypes.length;

        for (int i = 0; i < count; ++i) {
            Class parameterType = types[i];
            builder.append(typeDescriptor(parameterType));
        }

        builder.append(')');
        builder.append(typeDescriptor(returnType));
        return builder.toString();
    }

    /**
     * Pairs a reflected member with its name and descriptor, so fields, constructors and methods
     * sort and filter through one type.
     */
    private static class MemberSignature {
        public final Member member;
        public final String memberName;
        public final String descriptor;

        public MemberSignature(Field field) {
            this.member = field;
            this.memberName = field.getName();
            this.descriptor = SerialVersionCalculator.typeDescriptor(field.getType());
        }

        public MemberSignature(Constructor constructor) {
            this.member = constructor;
            this.memberName = constructor.getName();
            // Constructors get a void return, so a no-arg constructor's descriptor is "()V".
            this.descriptor = SerialVersionCalculator.methodDescriptor(constructor.getParameterTypes(), Void.TYPE);
        }

        public MemberSignature(Method method) {
            this.member = method;
            this.memberName = method.getName();
            this.descriptor = SerialVersionCalculator.methodDescriptor(method.getParameterTypes(), method.getReturnType());
        }
    }
}

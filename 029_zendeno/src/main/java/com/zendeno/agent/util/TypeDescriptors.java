/*
 * Produces JVM descriptors from Class objects, both for single types and for methods, where a
 * method descriptor is the parenthesized parameter descriptors followed by the return descriptor.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Method;

public class TypeDescriptors {
    /**
     * Arrays reuse Class.getName, which is already in descriptor form except for the dots, so
     * String[] gives "[Ljava/lang/String;" and int[] gives "[I"; other reference types become L,
     * the name, and ';'.
     */
    public static String typeDescriptor(Class type) {
        if (type.isArray()) {
            return type.getName().replace('.', '/');
        } else if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        } else if (Void.TYPE.equals(type)) {
            return "V";
        } else if (Boolean.TYPE.equals(type)) {
            return "Z";
        } else if (Character.TYPE.equals(type)) {
            return "C";
        } else if (Byte.TYPE.equals(type)) {
            return "B";
        } else if (Short.TYPE.equals(type)) {
            return "S";
        } else if (Integer.TYPE.equals(type)) {
            return "I";
        } else if (Long.TYPE.equals(type)) {
            return "J";
        } else if (Float.TYPE.equals(type)) {
            return "F";
        } else {
            // Double gives D, and any type left after the other primitives falls back to the
            // object form.
            return Double.TYPE.equals(type) ? "D" : "L" + type.getName().replace('.', '/') + ";";
        }
    }

    /**
     * Takes the return type first, the reverse of its position in the descriptor; void with a
     * single long parameter gives "(J)V".
     */
    public static String methodDescriptor(Class returnType, Class[] parameterTypes) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        Class[] types = parameterTypes;
        int count = parameterTypes.length;

        for (int i = 0; i < count; ++i) {
            Class parameterType = types[i];
            builder.append(typeDescriptor(parameterType));
        }

        builder.append(")");
        builder.append(typeDescriptor(returnType));
        return builder.toString();
    }

    public static String methodDescriptor(Method method) {
        return methodDescriptor(method.getReturnType(), method.getParameterTypes());
    }
}

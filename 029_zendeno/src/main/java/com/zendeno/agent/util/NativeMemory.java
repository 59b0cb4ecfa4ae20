package com.zendeno.agent.util;

import com.zendeno.agent.util.reflect.AccessUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * Memory and class definition outside the usual class loading paths.
 */
public class NativeMemory {
    private NativeMemory() {
    }

    /**
     * Defines classes in a given loader by calling its protected defineClass method.
     */
    public static class ClassDefinition {
        private static volatile Method defineMethod;

        private ClassDefinition() {
        }

        public static Class defineClass(String name, byte[] data, int offset, int length, ClassLoader loader, ProtectionDomain protectionDomain) {
            try {
                if (defineMethod == null) {
                    defineMethod = AccessUtil.makeAccessible(ClassLoader.class.getDeclaredMethod("defineClass",
                        String.class, byte[].class, Integer.TYPE, Integer.TYPE, ProtectionDomain.class));
                }
                return (Class)defineMethod.invoke(loader, name, data, offset, length, protectionDomain);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                } else if (cause instanceof Error) {
                    throw (Error)cause;
                }
                throw new RuntimeException(cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

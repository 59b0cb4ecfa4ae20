package com.zendeno.agent.util.reflect;

import java.lang.reflect.Method;

/**
 * Provides a convenience wrapper for a {@link java.lang.reflect.Method} to allow calling without try/catch statements.
 */

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "unused"})
public class MethodInvoker {
    public final Method m;

    public MethodInvoker(Method method) {
        this.m = method;
    }

    // Any failure, including an exception thrown by the target method, yields null, so null cannot
    // be told apart from a real null result.
    public Object invoke(Object receiver, Object... args) {
        if (m == null) return null;

        try {
            return m.invoke(receiver, args);
        } catch (Throwable e) {
            return null;
        }
    }
}

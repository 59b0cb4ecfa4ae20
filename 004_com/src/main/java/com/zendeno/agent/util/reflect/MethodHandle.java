/*
 * Wraps a possibly null reflective method and invokes it with every exception suppressed,
 * returning null when the method is null or the call throws; invokeNoArgs passes MethodLookup's
 * shared empty argument array.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.Method;

public class MethodHandle {
    public final Method method;

    public MethodHandle(Method m) {
        this.method = m;
    }

    public Object invoke(Object target, Object... args) {
        if (method != null) {
            try {
                return method.invoke(target, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public Object invokeNoArgs(Object target) {
        if (method != null) {
            try {
                return method.invoke(target, MethodLookup.EMPTY_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}

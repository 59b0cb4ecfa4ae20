package com.zendeno.agent.probe.checks.methods;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Decides which methods of a probe class may be sampled as telemetries: public static methods
 * without parameters that return a number.
 */
public final class ProbeMethodFilter {

    private ProbeMethodFilter() {
    }

    public static boolean isAccepted(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers)
                && Modifier.isStatic(modifiers)
                && method.getParameterTypes().length == 0
                && isNumeric(method.getReturnType());
    }

    private static boolean isNumeric(Class<?> type) {
        return Number.class.isAssignableFrom(type)
                || type == int.class
                || type == long.class
                || type == double.class
                || type == float.class
                || type == short.class
                || type == byte.class;
    }
}

/*
 * Wraps a possibly null reflective constructor so callers can create instances without handling
 * exceptions; a null constructor or any failure yields null.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.Constructor;

public class ConstructorHandle {
    public final Constructor constructor;

    public ConstructorHandle(Constructor c) {
        constructor = c;
    }

    public Object construct(Object... args) {
        if (constructor != null) {
            try {
                return constructor.newInstance(args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}

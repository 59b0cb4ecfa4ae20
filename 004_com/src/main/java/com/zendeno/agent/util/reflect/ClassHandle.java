package com.zendeno.agent.util.reflect;

/**
 * A class found by a reflective lookup, or null when the lookup failed.
 */
public class ClassHandle {
    public final Class type;

    public ClassHandle(Class clazz) {
        this.type = clazz;
    }
}

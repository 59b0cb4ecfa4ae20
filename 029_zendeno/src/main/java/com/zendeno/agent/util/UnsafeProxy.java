package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

/**
 * The operations of an Unsafe (sun.misc, jdk.internal.misc, or the frontend's own) that the agent
 * code uses, so that it can run on whichever one the JVM offers.
 */
public abstract class UnsafeProxy {

    public abstract void putLong(long address, long value);

    public abstract Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain);

    public abstract long objectFieldOffset(Field field);

    public abstract Object getObject(Object obj, long offset);

    /**
     * A proxy that does not read long fields leaves this one out.
     */
    public long getLong(Object obj, long offset) {
        throw new UnsupportedOperationException("getLong is not supported by " + getClass().getName());
    }
}

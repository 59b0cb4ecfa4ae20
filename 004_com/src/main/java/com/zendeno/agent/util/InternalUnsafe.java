package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

/**
 * Adapts jdk.internal.misc.Unsafe to the UnsafeProxy API; every override forwards unchanged, so
 * behavior matches the JDK-internal class.
 */
public final class InternalUnsafe extends UnsafeProxy {
    private final Unsafe delegate;

    public InternalUnsafe(Object delegate) {
        // The cast fails with ClassCastException at construction unless the argument is a
        // jdk.internal.misc.Unsafe instance.
        this.delegate = (Unsafe) delegate;
    }

    @Override
    public Object getObject(Object o, long offset) {
        return delegate.getReference(o, offset);
    }

    @Override
    public void putLong(long address, long x) {
        delegate.putLong(address, x);
    }

    @Override
    public Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
        return delegate.defineClass(name, b, off, len, loader, protectionDomain);
    }

    @Override
    public long objectFieldOffset(Field f) {
        return delegate.objectFieldOffset(f);
    }
}

/*
 * Gives each instance a distinct identity from a shared counter starting at 1. Each thread gets
 * its own holder, built by the subclass's createReflectionHolder on that thread's first
 * getReflectionHolder call.
 */
package com.zendeno.agent.probe.codegen;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ReflectionHolderLocal<H> {

    private static final AtomicInteger nextIdentity = new AtomicInteger(1);

    private final int identity;

    private final ThreadLocal<H> reflectionHolderTL = new ThreadLocal<H>() {
        @Override
        protected H initialValue() {
            return createReflectionHolder();
        }
    };

    {
        identity = nextIdentity.getAndIncrement();
    }

    protected abstract H createReflectionHolder();

    public H getReflectionHolder() {
        return reflectionHolderTL.get();
    }

    public int getIdentity() {
        return identity;
    }

}

/*
 * Hooks MBeanServerBuilder.newMBeanServer and ManagementFactory.getPlatformMBeanServer. A
 * per-thread counter tracks nested newMBeanServer calls, so a created server is registered with
 * MBeanServerRegistry only when the outermost call returns. Normal and exception exits both
 * decrement the counter, keeping entries and exits balanced. The platform server is passed to
 * PlatformMBeanSupport only when the inherited zendeno flag is set.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.mbean.MBeanServerRegistry;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.PlatformMBeanSupport;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import javax.management.MBeanServer;

/**
 * Tracking the creation of a MBeanServer object.
 */
public class MBeanServerProbe extends AbstractProbe {

    /**
     * Counts how deeply newMBeanServer calls are nested on one thread.
     */
    private static class NestingCounter {
        private int depth = 0;

        public void increment() {
            depth++;
        }

        /**
         * Returns true only when the decrement lands exactly on zero; an extra exit would drive it
         * negative and never report zero again.
         */
        public boolean decrementReachesZero() {
            return --depth == 0;
        }
    }

    /**
     * Each thread gets its own counter on first use, through initialValue.
     */
    private ThreadLocal<NestingCounter> counters = new ThreadLocal<NestingCounter>() {
        protected NestingCounter newCounter() {
            return new NestingCounter();
        }

        protected NestingCounter initialValue() {
            return newCounter();
        }
    };

    public MBeanServerProbe() {
        this(true);
    }

    public MBeanServerProbe(boolean enabled) {
        super(enabled);
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionDefinition("javax/management/MBeanServerBuilder", "newMBeanServer", "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;",
                        32).withHandler("newMBeanServer").withFlag(true),
                new InterceptionDefinition("java/lang/management/ManagementFactory", "getPlatformMBeanServer", "()Ljavax/management/MBeanServer;",
                        5120).withHandler("getPlatformMBeanServer").withFlag(true)
        };
    }

    /**
     * Decrements without registering, so a failed nested call still keeps the depth balanced.
     */
    public void onExceptionExit(Throwable cause, Class<?> clazz) {
        counters.get().decrementReachesZero();
    }

    public void onEnterCount(Class<?> clazz, Object trackedObject) {
        counters.get().increment();
    }

    /** Registers the server once the outermost nested call returns. */
    public void registerServer(MBeanServer server, Class<?> clazz) {
        // Example: an outer call and a nested call give a depth of 2. The inner return drops it to
        // 1 and registers nothing; the outer return reaches 0 and registers the server it
        // returned.
        if (counters.get().decrementReachesZero()) {
            MBeanServerRegistry.register(server);
        }
    }

    public void onPlatformServer(MBeanServer server, Class<?> clazz) {
        // Platform server registration happens only when the zendeno flag is set.
        if (zendeno) {
            PlatformMBeanSupport.register(server);
        }
    }
}

/*
 * Watches MBean server creation. newMBeanServer on MBeanServerBuilder and getPlatformMBeanServer
 * on ManagementFactory are registered with exit interception. A per-thread nesting counter goes up
 * in onEnter and down in onServerCreated or afterException. Only a return that brings the depth
 * back to zero passes its server to MBeanManager, while platform servers go straight to
 * AgentStartupHelper.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.AgentStartupHelper;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import javax.management.MBeanServer;

public class MBeanServerProbe extends AbstractProbe {

    /**
     * Counts nested newMBeanServer calls per thread so that only the outermost
     * created server is handled.
     */
    private ThreadLocal<NestingCounter> depthCounters = new ThreadLocal<NestingCounter>() {
        // initialValue gives each thread its own counter starting at depth 0.
        protected NestingCounter createCounter() {
            return new NestingCounter();
        }

        @Override
        protected NestingCounter initialValue() {
            return createCounter();
        }
    };

    private static class NestingCounter {
        private int depth = 0;

        public void increment() {
            depth++;
        }

        /**
         * Returns true only when this call brings depth to 0. For example, two nested entries give
         * depth 2: the inner exit drops it to 1 and returns false, and the outer exit drops it to
         * 0 and returns true.
         */
        public boolean decrement() {
            return --depth == 0;
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionMethodBuilder("javax/management/MBeanServerBuilder", "newMBeanServer", "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;", 32).handlerName("newMBeanServer").interceptExit(true),
                new InterceptionMethodBuilder("java/lang/management/ManagementFactory", "getPlatformMBeanServer", "()Ljavax/management/MBeanServer;", 5120).handlerName("getPlatformMBeanServer").interceptExit(true)
        };
    }

    public void afterException(Throwable t, Class callingClass) {
        // Decrements without checking the result, so a throwing call keeps the depth balanced but
        // hands no server on.
        depthCounters.get().decrement();
    }

    public void onEnter(Class callingClass, Object callingObject) {
        depthCounters.get().increment();
    }

    public void onServerCreated(MBeanServer server, Class callingClass) {
        // Only the outermost creation on this thread reaches MBeanManager; servers from nested
        // calls are skipped.
        if (depthCounters.get().decrement()) {
            MBeanManager.handleServer(server);
        }
    }

    public void onPlatformServer(MBeanServer server, Class callingClass) {
        AgentStartupHelper.handlePlatformServer(server);
    }

}

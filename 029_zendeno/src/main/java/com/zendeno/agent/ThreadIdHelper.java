/*
 * Reads a thread's id through the first route available, chosen once at class initialization. It
 * uses a raw field offset for Thread's tid or uniqueId field, else a reflective threadId method on
 * Java 19 and later, else Thread.getId. A failure at any stage falls through to the next route,
 * and the last one ends in 0.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ThreadFieldAccess;
import com.zendeno.agent.util.JavaVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ThreadIdHelper {

    private static final long threadIdOffset;

    private static final Method threadIdMethod;

    static {
        // An offset of 0 stands for no field found; getThreadId uses that to switch to the method
        // route or the getId route.
        long offset = 0L;
        try {
            Field uniqueIdField = Thread.class.getDeclaredField("tid");
            offset = ThreadFieldAccess.objectFieldOffset2(uniqueIdField);
        }
        catch (Throwable t) {
            try {
                Field uniqueIdField = Thread.class.getDeclaredField("uniqueId");
                offset = ThreadFieldAccess.objectFieldOffset2(uniqueIdField);
            }
            catch (Throwable t2) {
            }
        }
        threadIdOffset = offset;
        Method m = null;
        // threadId is looked up only when no field offset was obtained.
        if (offset == 0L && JavaVersion.javaMajorVersion >= 19) {
            try {
                m = Thread.class.getMethod("threadId");
            }
            catch (Throwable t) {
            }
        }
        threadIdMethod = m;
     }

    public static long getThreadId(Thread thread) {
        try {
            if (threadIdOffset != 0L) {
                return ThreadFieldAccess.getLong2(thread, threadIdOffset);
            }
            else if (threadIdMethod != null) {
                return (long) threadIdMethod.invoke(thread);
            }
        }
        catch (Throwable t) {
        }
        // Reached when no route was set up or the chosen route threw; if getId also fails, the
        // result is 0.
        try {
            return thread.getId();
        }
        catch (Throwable t) {
            return 0L;
        }
    }
}

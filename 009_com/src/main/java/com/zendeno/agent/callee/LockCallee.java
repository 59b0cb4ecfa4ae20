/*
 * Static hooks around thread parking and sleeping that report to LockManager's handler, but only
 * when LockManager returns a non-zero recording pointer. For a park on an
 * AbstractOwnableSynchronizer, the owning thread is read through an Unsafe field offset, or
 * through reflection on getExclusiveOwnerThread when no offset exists. A known owner is reported
 * as contended entry, and an unknown one as a plain wait. Park exit reports completion through
 * finished.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.LockManager;
import com.zendeno.agent.util.UnsafeAccess;
import com.zendeno.agent.util.reflect.AccessibleHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.AbstractOwnableSynchronizer;
import java.util.concurrent.locks.LockSupport;

public class LockCallee {

    /**
     * Zero marks a failed offset lookup. initOwnerMethod reads this field, so this field must be
     * declared above ownerMethod to be set first during static initialization.
     */
    private static final long exclusiveOwnerThreadOffset = initExclusiveOwnerThreadOffset();
    private static final Method ownerMethod = initOwnerMethod();

    private static long initExclusiveOwnerThreadOffset() {
        long result = 0;
        try {
            Field ownerField = AbstractOwnableSynchronizer.class.getDeclaredField("exclusiveOwnerThread");
            result = UnsafeAccess.objectFieldOffset(ownerField);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Method initOwnerMethod() {
        // The reflective fallback is prepared only when no field offset is available.
        if (exclusiveOwnerThreadOffset != 0) {
            return null;
        }
        try {
            Method method =
                AbstractOwnableSynchronizer.class.getDeclaredMethod("getExclusiveOwnerThread");
            AccessibleHelper.makeAccessible(method);
            return method;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void __ejt_parkEnter(Object blocker) {
        long rtmp = LockManager.getRecordingThreadManagerPointer();
        // A zero pointer means nothing is recorded, so the hook does nothing.
        if (rtmp != 0) {
            handleParkEnter(blocker, rtmp);
        }
    }

    private static void handleParkEnter(Object blocker, long rtmp) {
        if (blocker instanceof AbstractOwnableSynchronizer) {
            Thread owner = null;
            // Any failure while reading the owner leaves it null, which turns the event into a
            // plain wait.
            try {
                if (exclusiveOwnerThreadOffset != 0) {
                    owner = (Thread) UnsafeAccess.getObject(blocker, exclusiveOwnerThreadOffset);
                } else if (ownerMethod != null) {
                    owner = (Thread) ownerMethod.invoke(blocker, AccessibleHelper.NO_ARGS);
                }
            } catch (Throwable t) {
            }
            if (owner != null) {
                LockManager.handler.registerContendedEnter(owner, blocker, rtmp);
            } else {
                LockManager.handler.registerWait(blocker, rtmp);
            }
        } else {
            if (blocker != null) {
                // A ForkJoinPool is not recorded as the blocking object.
                if (blocker.getClass().equals(ForkJoinPool.class)) {
                    blocker = null;
                }
            }
            LockManager.handler.registerWait(blocker, rtmp);
        }
    }

    public static void __ejt_parkEnter() {
        long rtmp = LockManager.getRecordingThreadManagerPointer();
        if (rtmp != 0) {
            // This form takes the blocker that LockSupport holds for the current thread, which may
            // be null.
            Object blocker = LockSupport.getBlocker(Thread.currentThread());
            handleParkEnter(blocker, rtmp);
        }
    }

    public static void __ejt_sleep(long sleepMillis) throws InterruptedException {
        long rtmp = LockManager.getRecordingThreadManagerPointer();
        if (rtmp != 0) {
            // handleSleep(true) marks the start of the sleep, and the finally reports its end even
            // if the sleep is interrupted.
            try {
                LockManager.handler.handleSleep(true, rtmp);
                Thread.sleep(sleepMillis);
            } finally {
                LockManager.handler.handleSleep(false, rtmp);
            }
        } else {
            Thread.sleep(sleepMillis);
        }
    }

    public static void __ejt_parkExit() {
        long rtmp = LockManager.getRecordingThreadManagerPointer();
        if (rtmp != 0) {
            LockManager.handler.finished(rtmp);
        }
    }

}

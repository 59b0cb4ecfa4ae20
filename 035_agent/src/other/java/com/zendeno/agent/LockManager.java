/*
 * Reports thread blocking to native code from hooks placed around sleeping and parking. A sleep is
 * bracketed by handleSleep(true) and handleSleep(false). A park looks for a Thread-typed field
 * named owner or exclusiveOwnerThread on the lock's class or its superclasses. If one is found, it
 * reports a contended enter with the current owner thread; otherwise it reports a plain wait, and
 * park exit reports finished. Owner-field lookups are cached per class in a concurrent map, and
 * prepare pre-fills the cache for common java.util.concurrent classes.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hooks for lock tracing.
 */
public class LockManager {

    /**
     * Cached owner field info per lock class.
     */
    private static ConcurrentHashMap<Class, OwnerFieldInfo> classToOwnerFieldInfo = new ConcurrentHashMap<Class, OwnerFieldInfo>();

    private static native void registerContendedEnter(Thread owner, Object lock);
    public native static void registerWait(Object blocker);
    private static native void finished();
    public native static void handleSleep(boolean enter);

    public static void __ejt_sleep(long timeout) throws InterruptedException {
        try {
            // The exit notification sits in finally, so it is sent even when the sleep is
            // interrupted.
            handleSleep(true);
            // call Thread.sleep(long)
            Thread.sleep(timeout);
        } finally {
            handleSleep(false);
        }
    }

    public static void __ejt_parkEnter(Object lock) {
        // A null lock gives no owner field and falls through to registerWait(null).
        Field ownerField = getOwnerField(lock);
        if (ownerField != null) {
            // The owner may be null when the field exists but no thread holds the lock at the
            // moment; it is passed on as is.
            registerContendedEnter(getOwner(lock, ownerField), lock);
        } else {
            registerWait(lock);
        }
    }

    public static void __ejt_parkExit(Object lock) {
        // The lock argument is not used; only the end of the wait is reported.
        finished();
    }

    static void prepare() {
        // pre-fill the cache for known lock classes; the remaining ones are registered without an owner field
        try {
            // For ReentrantLock$NonfairSync, the search climbs past Sync and
            // AbstractQueuedSynchronizer to AbstractOwnableSynchronizer, whose
            // exclusiveOwnerThread field is Thread-typed and gets cached.
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));

            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));

            // The shared entry has a null field, so locks of these classes are always reported as
            // plain waits. It is never modified afterwards, so one instance can serve every class.
            OwnerFieldInfo nullOwner = new OwnerFieldInfo();
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.FutureTask$Sync"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), nullOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Exchanger$Node"), nullOwner);
        } catch (ClassNotFoundException e) {
        }
    }

    private static Thread getOwner(Object lock, Field ownerField) {
        Thread ownerThread = null;
        if (ownerField != null) {
            try {
                // An IllegalAccessException leaves the owner null, and the caller still registers
                // a contended enter.
                ownerThread = (Thread) ownerField.get(lock);
            } catch (IllegalAccessException e) {
                // this shouldn't happen since we have already verified the access rights
            }
        }
        return ownerThread;
    }

    private static Field getOwnerField(Object lock) {
        if (lock == null) {
            return null;
        }
        OwnerFieldInfo ownerFieldInfo = getOwnerFieldForClass(lock.getClass());
        return ownerFieldInfo.ownerField;
    }

    private static OwnerFieldInfo getOwnerFieldForClass(final Class clazz) {
        OwnerFieldInfo ownerFieldInfo = classToOwnerFieldInfo.get(clazz);
        // The check and the put are separate steps, so two threads may both search the same class;
        // the later put replaces the earlier entry.
        if (ownerFieldInfo == null) {
            // Runs under doPrivileged so that the setAccessible call in the search uses this
            // class's own permissions.
            ownerFieldInfo = AccessController.doPrivileged(new PrivilegedAction<OwnerFieldInfo>() {
                public OwnerFieldInfo findOwnerInfo() {
                    return findOwnerField(clazz);
                }

                public OwnerFieldInfo run() {
                    return findOwnerInfo();
                }
            });
            // we have to cache the result to avoid this expensive lookup later
            classToOwnerFieldInfo.put(clazz, ownerFieldInfo);
        }
        return ownerFieldInfo;
    }

    private static OwnerFieldInfo findOwnerField(Class clazz) {
        OwnerFieldInfo result = new OwnerFieldInfo();
        // Loops until a usable field is set or clazz becomes null. A class that declares neither
        // name moves the search to its superclass; getField returns null to stop the search when a
        // field exists but cannot be used.
        while (!(result.ownerField != null) && clazz != null) {
            try {
                clazz = getField(clazz, result, "owner");
            } catch (NoSuchFieldException e) {
                try {
                    clazz = getField(clazz, result, "exclusiveOwnerThread");
                } catch (NoSuchFieldException e2) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return result;
    }

    private static Class getField(Class clazz, OwnerFieldInfo ownerFieldInfo, String ownerFieldName) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on this exact class, which is why the caller
        // walks superclasses itself.
        ownerFieldInfo.ownerField = clazz.getDeclaredField(ownerFieldName);
        if (ownerFieldInfo.ownerField.getType() != Thread.class) {
            // A field with the right name but not of type Thread ends the search with no owner
            // rather than continuing to superclasses.
            clazz = null;
            ownerFieldInfo.ownerField = null;
        } else {
            try {
                ReflectionUtil.setAccessible(ownerFieldInfo.ownerField, true);
            } catch (SecurityException e) {
                // If the field cannot be made accessible, it is treated as absent and the search
                // stops.
                clazz = null;
                ownerFieldInfo.ownerField = null;
            }
        }
        return clazz;
    }

    /**
     * Wraps a possibly null field so that classes without an owner can still be cached;
     * ConcurrentHashMap does not accept null values.
     */
    private static class OwnerFieldInfo {

        Field ownerField;
    }
}

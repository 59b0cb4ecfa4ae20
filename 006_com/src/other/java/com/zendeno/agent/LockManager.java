/*
 * Reports to native code when a thread sleeps or parks and what it is blocked on. Sleeps are
 * bracketed by sleeping on and off calls. A park looks for a Thread-typed owner field on the
 * lock's class and reports a contended enter naming that owner; without such a field it reports a
 * plain wait. Park exit reports the thread finished. Owner-field lookups are cached per class, and
 * prepare fills the cache ahead of time for java.util.concurrent classes.
 */
package com.zendeno.agent;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.util.concurrent.ConcurrentHashMap;

public class LockManager {
    /**
     * Per-class cache of owner-field lookups; an entry whose ownerField is null means the class
     * has no owner thread to report.
     */
    private static ConcurrentHashMap classToOwnerFieldInfo = new ConcurrentHashMap();

    private static native void registerContendedEnter(Thread thread, Thread owner, Object lock);

    public static native void registerWait(Thread thread, Object lock);

    private static native void finished(Thread thread);

    public static native void handleSleep(Thread thread, boolean sleeping);

    /**
     * Wraps Thread.sleep; the finally clears the sleeping state even when the sleep is
     * interrupted.
     */
    public static void __ejt_sleep(long millis) throws InterruptedException {
        Thread thread = Thread.currentThread();

        try {
            handleSleep(thread, true);
            Thread.sleep(millis);
        } finally {
            handleSleep(thread, false);
        }

    }

    /**
     * A null lock, or a lock class without an owner field, is reported as a plain wait rather than
     * a contended enter.
     */
    public static void __ejt_parkEnter(Object lock) {
        Field ownerField = getOwnerField(lock);
        if(ownerField == null) {
            registerWait(Thread.currentThread(), lock);
        } else {
            registerContendedEnter(Thread.currentThread(), getOwner(lock, ownerField), lock);
        }
    }

    /**
     * The lock argument is unused; only the thread is reported as finished.
     */
    public static void __ejt_parkExit(Object lock) {
        finished(Thread.currentThread());
    }

    /**
     * The four lock classes get a real lookup; the rest share one entry with no field. If any
     * class is missing, ClassNotFoundException ends the method and every later entry is skipped.
     */
    static void prepare() {
        try {
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));
            // these synchronizers have no owner thread and share an empty entry
            OwnerField noOwner = new OwnerField();
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.FutureTask$Sync"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), noOwner);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Exchanger$Node"), noOwner);
        } catch (ClassNotFoundException e) {
            ;
        }

    }

    /**
     * Returns null when there is no field or the read is refused.
     */
    private static Thread getOwner(Object lock, Field ownerField) {
        try {
            return ownerField != null?(Thread)ownerField.get(lock):null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static Field getOwnerField(Object lock) {
        return lock == null?null:getOwnerFieldForClass(lock.getClass()).ownerField;
    }

    /**
     * Misses are resolved under doPrivileged. Two threads missing at once may both compute an
     * entry, and the later put replaces the earlier one.
     */
    private static OwnerField getOwnerFieldForClass(Class type) {
        OwnerField info = (OwnerField)classToOwnerFieldInfo.get(type);
        if(info == null) {
            info = (OwnerField)AccessController.doPrivileged(new OwnerFieldAction(type));
            classToOwnerFieldInfo.put(type, info);
        }

        return info;
    }

    /**
     * Walks up the hierarchy, trying in each class a declared field named owner, then one named
     * exclusiveOwnerThread. A class declaring neither sends the search to its superclass, and
     * passing Object ends it with no field.
     */
    static OwnerField findOwnerField(Class type) {
        OwnerField info = new OwnerField();

        for(Class current = type; info.ownerField == null && current != null;) {
            try {
                current = getField(current, info, "owner");
            } catch (NoSuchFieldException e) {
                try {
                    current = getField(current, info, "exclusiveOwnerThread");
                } catch (NoSuchFieldException e1) {
                    current = current.getSuperclass();
                }
            }
        }

        return info;
    }

    /**
     * Returns the class when the field is a usable Thread field, which ends the loop in
     * findOwnerField. A field of another type, or one that cannot be made accessible, leaves
     * ownerField null and returns null; that stops the whole search instead of moving on. So a
     * non-Thread field named owner also means exclusiveOwnerThread is never tried in that class.
     */
    private static Class getField(Class type, OwnerField info, String fieldName) throws NoSuchFieldException {
        Class result = type;
        info.ownerField = type.getDeclaredField(fieldName);
        if(info.ownerField.getType() != Thread.class) {
            result = null;
            info.ownerField = null;
        } else {
            try {
                info.ownerField.setAccessible(true);
            } catch (SecurityException e) {
                result = null;
                info.ownerField = null;
            }
        }

        return result;
    }
}

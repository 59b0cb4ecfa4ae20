/*
 * Reports blocking to native code from instrumented call sites. __ejt_sleep brackets Thread.sleep
 * with handleSleep(true) and handleSleep(false). __ejt_parkEnter reports a contended enter when
 * the blocker's class has a Thread-typed owner field, and a wait otherwise; __ejt_parkExit reports
 * the end. Owner fields are found by walking the class hierarchy for a field named owner or
 * exclusiveOwnerThread. Each result, including "none", is cached per class, and prepare fills that
 * cache for common java.util.concurrent classes ahead of use.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.reflect.MethodLookup;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callbacks from instrumented sleep and park calls that report lock waits and contended enters.
 */
public class LockManager {

    /**
     * An entry whose ownerField is null means the class has no owner field, so later lookups for
     * that class skip the reflective search.
     */
    private static ConcurrentHashMap<Class, OwnerFieldInfo> classToOwnerFieldInfo = new ConcurrentHashMap<Class, OwnerFieldInfo>();
    private static native void registerContendedEnter(Thread thread, Object lock);
    public static native void registerWait(Object lock);
    private static native void finished();
    public static native void handleSleep(boolean start);

    /**
     * The finally block reports the end of the sleep even when sleep is interrupted or rejects its
     * argument.
     */
    public static void __ejt_sleep(long val) throws InterruptedException
    {
        try {
            handleSleep(true);
            Thread.sleep(val);
        } finally {
            handleSleep(false);
        }
    }

    public static void __ejt_parkEnter(Object blocker)
    {
        // A null blocker has no owner field and is reported as a wait on null.
        Field ownerField = getOwnerField(blocker);
        if (ownerField != null) {
            // If the owner cannot be read, null is passed as the owning thread.
            registerContendedEnter(getOwner(blocker, ownerField), blocker);
            return;
        }
        registerWait(blocker);
    }

    public static void __ejt_parkExit(Object blocker)
    {
        finished();
    }

    /**
     * Resolves owner fields for the four lock sync classes and pre-registers the other classes
     * with an empty entry, so they are treated as waits without any search. The first class that
     * cannot be found silently ends the method, and classes after it are then resolved lazily.
     */
    static void prepare()
    {
        try {
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));

            // One shared instance with a null field serves every class that should be treated as a
            // plain wait; nothing ever writes to its field.
            OwnerFieldInfo dummyOwnerFieldInfo = new OwnerFieldInfo();

            // these classes are registered without an owner field
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.FutureTask$Sync"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), dummyOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Exchanger$Node"), dummyOwnerFieldInfo);
        } catch (ClassNotFoundException e) {
        }
    }

    private static Thread getOwner(Object blocker, Field ownerField)
    {
        try {
            // A field found by findOwnerField has type Thread, so the cast holds.
            return (ownerField != null ?  (Thread)ownerField.get(blocker) : null);
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    private static Field getOwnerField(Object lock)
    {
        if (lock == null) {
            return null;
        }

        final Class clazz = lock.getClass();
        return getOwnerFieldForClass(clazz).ownerField;
    }

    /**
     * Two threads that miss the cache at once may both search; the later put replaces the earlier
     * entry with the result of the same search.
     */
    private static OwnerFieldInfo getOwnerFieldForClass(final Class clazz)
    {
        OwnerFieldInfo ownerFieldInfo = classToOwnerFieldInfo.get(clazz);
        if (ownerFieldInfo == null) {
            // Runs the search under doPrivileged, so the reflective access is checked against this
            // class's own permissions when a security manager is present.
            ownerFieldInfo = AccessController.doPrivileged(new PrivilegedAction<OwnerFieldInfo>() {
                @Override
                @SuppressWarnings("unchecked")
                public OwnerFieldInfo run() {
                    return findOwnerField(clazz);
                }
            });
            classToOwnerFieldInfo.put(clazz, ownerFieldInfo);
        }
        return ownerFieldInfo;
    }

    @SuppressWarnings("unchecked")
    private static OwnerFieldInfo findOwnerField(Class clazz) {
        OwnerFieldInfo ownerField = new OwnerFieldInfo();
        Class currentClass = clazz;
        // Example: a class that declares neither name moves the search to its superclass. If a
        // class declares owner with a non-Thread type, the search stops with null there and does
        // not try exclusiveOwnerThread or any higher class.
        while (ownerField.ownerField == null && currentClass != null) {
            try {
                currentClass = getField(currentClass, ownerField, "owner");
            } catch (NoSuchFieldException e) {
                try {
                    currentClass = getField(currentClass, ownerField, "exclusiveOwnerThread");
                } catch (NoSuchFieldException e1) {
                    currentClass = currentClass.getSuperclass();
                }
            }
        }
        return ownerField;
    }

    // returns null when the field is no accessible Thread field, which ends the search
    @SuppressWarnings("unchecked")
    private static Class getField(Class currentClass, OwnerFieldInfo ownerField, String name) throws NoSuchFieldException
    {
        // getDeclaredField throws NoSuchFieldException when the name is absent, and findOwnerField
        // uses that to try the next name or the superclass.
        ownerField.ownerField = currentClass.getDeclaredField(name);
        if (ownerField.ownerField.getType() == Thread.class) {
            try {
                // A SecurityException clears the field and ends the search, so the class is cached
                // as having no owner.
                MethodLookup.setAccessible(ownerField.ownerField, true);
            } catch (SecurityException e) {
                ownerField.ownerField = null;
                currentClass = null;
            }
        } else {
            ownerField.ownerField = null;
            currentClass = null;
        }
        return currentClass;
    }

    /**
     * Mutable holder that lets getField report the field it found while returning the next class
     * to search.
     */
    private static class OwnerFieldInfo {
        Field ownerField;
    }
}

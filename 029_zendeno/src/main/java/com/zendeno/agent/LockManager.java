package com.zendeno.agent;

import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main interface for monitoring thread locks.
 */
public class LockManager {

    /**
     * Written only through setRecording; while false, every hook in this class returns without
     * touching native code.
     */
    private static boolean recording = false;

    /**
     * Caches the owner-field lookup per lock class, including classes with no owner field, so
     * reflection runs once per class.
     */
    private static ConcurrentHashMap<Class, OwnerFieldInfo> classToOwnerFieldInfo =
        new ConcurrentHashMap<Class, OwnerFieldInfo>();

    static void setRecording(boolean recording){
        LockManager.recording = recording;
    }

    /**
     * Get the {@link ZendeNoThreadManager} pointer while recording, and 0 otherwise.
     *
     * @return the thread manager pointer or 0
     */
    public static long getRecordingThreadManagerPointer(){
        // A zero return is the "not recording" signal that callers test before calling native
        // hooks.
        if (!recording) return 0L;
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        return zendeNoThreadManager.threadManagerPointer;
    }

    /**
     * Handle a sleep call.
     */
    public static void handleSleep(boolean timedOut){
        // Zero means recording is off, so the native hook is skipped.
        long threadManagerPointer = getRecordingThreadManagerPointer();
        if (threadManagerPointer != 0L){
            NativeLockHooks.handleSleep(timedOut, threadManagerPointer);
        }
    }

    /**
     * Start monitoring a parking lock.
     *
     * @param theLock the lock
     */
    public static void parkEnter(Object theLock) {
        long threadManagerPointer = getRecordingThreadManagerPointer();
        if (threadManagerPointer != 0) {
            // Locks with a Thread owner field are reported as contended enters on that owner; all
            // others are reported as plain waits.
            Field field = getOwnerField(theLock);
            if (field != null) {
                NativeLockHooks.registerContendedEnter(getOwner(theLock, field), theLock, threadManagerPointer);
            }
            else {
                NativeLockHooks.registerWait(theLock, threadManagerPointer);
            }
        }
    }

    /**
     * Prepare the LockManager by caching the owner fields of known lock classes.
     */
    static void prepare() {
        // Classes that have an owner field of type Thread.
        try {
            // Looks up and caches the owner field for these classes before the first lock event
            // asks for them.
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));
            // Classes without an owner field.
            OwnerFieldInfo ownerFieldInfo = new OwnerFieldInfo();
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.FutureTask$Sync"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), ownerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Exchanger$Node"), ownerFieldInfo);
        }
        catch (ClassNotFoundException ignored) {
        }
    }


    /**
     * Get the thread that owns a lock.
     *
     * @param theLock    the lock object
     * @param ownerField the field of type Thread that refers to the lock holder
     * @return the thread that holds the lock, or null if there is no such thread
     */
    private static Thread getOwner(Object theLock, Field ownerField) {
        if (ownerField != null) {
            try {
                // The field was made accessible in getField, so the access exception here only
                // covers the case where that did not take effect.
                return (Thread) ownerField.get(theLock);
            }
            catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Check whether a lock object contains a field of type Thread that refers to its holder.
     *
     * @param theLock the lock object
     * @return the field, or null if there is no such field
     */
    private static Field getOwnerField(Object theLock){
        // A null lock has no owner field, which sends parkEnter to registerWait.
        if (theLock == null) return null;
        OwnerFieldInfo ownerFieldInfo = getOwnerFieldForClass(theLock.getClass());
        return ownerFieldInfo.ownerField;
    }

    private static OwnerFieldInfo getOwnerFieldForClass(final Class cls){
        OwnerFieldInfo markerField = classToOwnerFieldInfo.get(cls);
        if (markerField == null){
            // The search runs through the version-specific support object; on the h variant doPrivileged
            // just runs the action.
            markerField = ThreadSupportProvider.getSupport().doPrivileged(() -> findOwnerField(cls));
            // Two threads can race past the miss and both store a result; both results come from
            // the same search, so either can stay.
            classToOwnerFieldInfo.put(cls, markerField);
        }
        return markerField;
    }

    /**
     * Walks up from cls to its superclasses, trying "owner" and then "exclusiveOwnerThread" in
     * each class, until a usable field is found or the top is reached.
     */
    private static OwnerFieldInfo findOwnerField(final Class cls) {
        final OwnerFieldInfo ownerFieldInfo = new OwnerFieldInfo();
        Class clazz = cls;
        while (ownerFieldInfo.ownerField == null && clazz != null) {
            try {
                clazz = getField(clazz, ownerFieldInfo, "owner");
            }
            catch (NoSuchFieldException e) {
                try {
                    clazz = getField(clazz, ownerFieldInfo, "exclusiveOwnerThread");
                }
                catch (NoSuchFieldException nsfe) {
                    // Neither name is declared here, so the search moves one superclass up.
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return ownerFieldInfo;
    }

    private static Class getField(Class clazz, final OwnerFieldInfo ownerFieldInfo, final String fieldName) throws NoSuchFieldException {
        // A field with the right name but a type other than Thread, or one that cannot be made
        // accessible, ends the whole search with no field.
        ownerFieldInfo.ownerField = clazz.getDeclaredField(fieldName);
        if (ownerFieldInfo.ownerField.getType() != Thread.class){
            // Setting clazz to null ends the loop in findOwnerField.
            clazz = null;
            ownerFieldInfo.ownerField = null;
        }
        else {
            try {
                ReflectionHelper.setAccessible(ownerFieldInfo.ownerField, true);
            }
            catch (SecurityException se){
                clazz = null;
                ownerFieldInfo.ownerField = null;
            }
        }
        return clazz;
    }

    private static class OwnerFieldInfo {

        Field ownerField;

    }

    public static class NativeLockHooks {
        static {
            try {
                // A failed registration is only printed, so the class still loads and later native
                // calls fail only when they are made.
                NativeAgentMethods.register(NativeLockHooks.class, 31);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public static native void registerContendedEnter(Thread owner, Object theLock, long threadManagerPointer);
        public static native void registerWait(Object theLock, long threadManagerPointer);
        public static native void finished(long threadManagerPointer);
        public static native void handleSleep(boolean timedWaiting, long threadManagerPointer);
    }

}

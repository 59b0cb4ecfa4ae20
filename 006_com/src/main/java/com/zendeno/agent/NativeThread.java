package com.zendeno.agent;

/**
 * A platform thread started by the native agent library, outside the Java thread scheduler. The
 * pointer identifies the native thread; it is 0 when the thread could not be created.
 */
public class NativeThread {

    private static volatile Boolean available;

    private final long pointer;

    public NativeThread(String name, boolean daemon) {
        pointer = create0(name, daemon);
    }

    public long getPointer() {
        return pointer;
    }

    /**
     * True when the native agent library is linked and can create threads. The answer is looked up
     * once.
     */
    public static boolean isAvailable() {
        Boolean result = available;
        if (result == null) {
            try {
                result = isAvailable0();
            } catch (UnsatisfiedLinkError e) {
                result = Boolean.FALSE;
            }
            available = result;
        }
        return result;
    }

    private static native boolean isAvailable0();

    private static native long create0(String name, boolean daemon);
}

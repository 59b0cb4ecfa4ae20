/*
 * Thread support for runtimes with virtual threads. Identity and virtual-thread queries go
 * straight to Thread, thread locals can be carrier-thread locals, and native thread pointers are
 * created under a single static lock. Carrier-thread locals are attempted only when this class was
 * loaded by the bootstrap loader, and any failure falls back to the superclass's thread local.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.recording.ProbeLog;

public class VirtualThreadSupport extends StackWalkerThreadSupport {

    private static boolean miscExported = false;

    private static final Object lock = new Object() {};

    private final boolean bootLoaded;

    public VirtualThreadSupport() {
        // Object's loader is the bootstrap loader, so this is true only when this class was loaded
        // by the bootstrap loader too.
        bootLoaded = getClass().getClassLoader() == Object.class.getClassLoader();
    }

    @Override
    public <T> ThreadLocal<T> createThreadLocal(final InitialValueSupplier<T> store) {
        if (!bootLoaded) {
            return super.createThreadLocal(store);
        }
        try {
            // jdk.internal.misc is exported before the carrier-thread local is created.
            exportMiscPackage();
            return CarrierThreadLocalFactory.create(store);
        }
        catch (Throwable e) {
            // Logging may itself throw UnsatisfiedLinkError; that error is swallowed so the
            // fallback still runs.
            try {
                ProbeLog.logThrowable(e);
            }
            catch (UnsatisfiedLinkError e2) {
            }
            return super.createThreadLocal(store);
        }
    }

    @Override
    public boolean isVirtualSupported() {
        return true;
    }

    @Override
    public boolean isCurrentVirtual() {
        return Thread.currentThread().isVirtual();
    }

    @Override
    public boolean isVirtual(Thread t) {
        return t.isVirtual();
    }

    @Override
    public long getThreadId(Thread t) {
        return t.threadId();
    }

    /**
     * The flag is set before the export runs, so an export that fails is not attempted again on
     * later calls.
     */
    private synchronized void exportMiscPackage() {
        if (!miscExported) {
            miscExported = true;
            exportPackage(String.class, "jdk.internal.misc");
        }
    }

    static class CarrierThreadLocalFactory {

        static <T> ThreadLocal<T> create(InitialValueSupplier<T> store) {
            return new ZendeNoCarrierThreadLocal<>(store::initialValue);
        }
    }

    @Override
    public long createThreadPointer(String threadName, boolean daemon) {
        // The static lock serializes native thread creation across all instances; if native
        // threads are unavailable, or any error occurs, the pointer is 0.
        synchronized (lock) {
            try {
                if (!NativeThread.isAvailable()) {
                    return 0;
                }
                return new NativeThread(threadName, daemon).getPointer();
            }
            catch (Throwable e) {
                ProbeLog.logThrowable(e);
            }
        }
        return 0;
    }

}

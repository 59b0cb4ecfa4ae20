/*
 * Support for Java 24 and later. doPrivileged runs the action directly, and pin and unpin act on
 * the current continuation only when the current thread is virtual. Pinning goes through a nested
 * class whose static initializer exports jdk.internal.vm, so the export happens on the first pin
 * or unpin, before Continuation is used.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.util.ModuleHelper;

import java.util.function.Supplier;

import jdk.internal.vm.Continuation;

public class h extends VirtualThreadSupport {

    @Override
    public <T> T doPrivileged(Supplier<T> action) {
        return action.get();
    }

    @Override
    public void pin() {
        if (isCurrentVirtual()) {
            ContinuationPinner.pinContinuation();
        }
    }

    @Override
    public void unpin() {
        if (isCurrentVirtual()) {
            ContinuationPinner.unpinContinuation();
        }
    }

    static class ContinuationPinner {

        static {
            ModuleHelper.addExports(String.class, "jdk.internal.vm");
        }

        public static void pinContinuation() {
            try {
                // Failures are logged rather than thrown, so a failed pin or unpin does not stop
                // the caller.
                Continuation.pin();
            }
            catch (Throwable t) {
                ProbeLog.logThrowable(t);
            }
        }

        public static void unpinContinuation() {
            try {
                Continuation.unpin();
            }
            catch (Throwable t) {
                ProbeLog.logThrowable(t);
            }
        }

    }
}

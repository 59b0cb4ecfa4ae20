/*
 * Static entry points that instrumented bytecode calls on method entry and exit, exception
 * handlers, sleeps and network I/O. Each hook forwards the event to native code together with the
 * current thread's id. Method ids arrive as two shorts and are packed into one int before the
 * native call. Most call-tree hooks do nothing unless callTreeRecording is set, and the thread id
 * and any pending line-number hint come from the per-thread ZendeNoThreadManager. Allocation
 * recording is switched both in AllocationCallee and through a reflectively located static boolean
 * declared on java.lang.String.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.access.AccessUtil;
import com.zendeno.agent.util.SerialVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public final class InstrumentationCallee {

    /**
     * Gates all the call-tree __ejt_ hooks except the net-I/O, sleep and serial-version ones. It
     * is package-visible, so other classes in this package can read or set it directly.
     */
    static boolean callTreeRecording = false;

    /**
     * Cached after the first successful lookup so later toggles skip the reflective search.
     */
    private static Field zendenoCallAgentField;
    /**
     * Set after the first failed lookup or write, so later calls skip reflection entirely and only
     * update AllocationCallee.
     */
    private static boolean callAgentFieldNotFound = false;

    private static final String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

    /**
     * Native sinks for the hooks below: methodId is the packed int and threadId comes from the
     * current ZendeNoThreadManager; the Ln variant also carries the consumed line-number hint.
     */
    static native void enterMethodLn(int methodId, short callSite, boolean constructor, long threadId, boolean exceptional, short lineNumberHint);

    static native void enterMethod(int methodId, short callSite, boolean constructor, long threadId, boolean exceptional);

    static native void exitMethod(int methodId, long threadId);

    static native void enterFilteredMethod(int filterId, short callSite, long threadId);

    static native void exitFilteredMethod(int filterId, long threadId);

    static native void exceptionHandlerMethod(int filterId, long threadId);

    static native void netIOMethod(int filterId, long threadId);

    /**
     * Returns the native result, which the public one-argument overload passes back to its caller.
     */
    static native boolean setIgnoredForInstrumentation(boolean isIgnored, long threadId);

    private InstrumentationCallee() {
    }

    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }

    public static void setCallTreeRecording(boolean callTreeRecording) {
        InstrumentationCallee.callTreeRecording = callTreeRecording;
    }

    /**
     * The String field is looked up once inside doPrivileged and then cached. Any exception,
     * whether the field is missing or the write fails, disables the String path for good, but
     * AllocationCallee.allocRecording below is still set to the argument either way.
     */
    static void setAllocRecording(boolean allocRecording) {
        if (!callAgentFieldNotFound) {
            try {
                if (zendenoCallAgentField == null) {
                    AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                public Object run() throws NoSuchFieldException {
                                    zendenoCallAgentField = String.class.getDeclaredField(ZENDENO_CALL_AGENT_FIELD_NAME);
                                    // make it accessible for reflection
                                    AccessUtil.makeAccessible(zendenoCallAgentField, true);
                                    return null;
                                }
                            }
                    );
                }

                // The target is null because the field is static.
                zendenoCallAgentField.setBoolean(null, allocRecording);
            } catch (Exception e) {
                callAgentFieldNotFound = true;
            }
        }

        AllocationCallee.allocRecording = allocRecording;
    }

    static boolean isAllocRecording() {
        return AllocationCallee.allocRecording;
    }

    /**
     * Stores the source line in the thread's manager; the next *Ln entry hook consumes it and
     * resets it to 0. On a thread without a native manager this writes into the shared fallback
     * manager.
     */
    public static void __ejt_linenumber_hint(short lineNumber) {
        if (callTreeRecording) {
            final ZendeNoThreadManager zendeNoThreadManager =
                ZendeNoThreadManager.getZendeNoThreadManager();
            zendeNoThreadManager.lineNumberHint = lineNumber;
        }
    }

    public static void __ejt_enterConstructor(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            // Packs the halves into one int. idLo is masked because a short sign-extends: with
            // idLo = -1 and idHi = 1 the result is 0x10000 | 0xffff = 131071, whereas without the
            // mask it would be -1.
            enterMethod((idHi << 16) | (idLo & 0xffff), callSiteId, true, getThreadId(), false);
        }
    }

    public static void __ejt_enterMethod(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            enterMethod((idHi << 16) | (idLo & 0xffff), callSiteId, false, getThreadId(), false);
        }
    }

    public static void __ejt_enterExceptionalMethod(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            enterMethod((idHi << 16) | (idLo & 0xffff), callSiteId, false, getThreadId(), true);
        }
    }

    public static void __ejt_enterConstructorLn(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            // One manager lookup supplies both the thread id and the hint, so the hint consumed
            // belongs to the same thread.
            final ZendeNoThreadManager zendeNoThreadManager =
                ZendeNoThreadManager.getZendeNoThreadManager();
            enterMethodLn(
                (idHi << 16) | (idLo & 0xffff),
                callSiteId,
                true,
                zendeNoThreadManager.threadId,
                false,
                zendeNoThreadManager.getAndResetLineNumberHint()
            );
        }
    }

    public static void __ejt_enterMethodLn(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            final ZendeNoThreadManager zendeNoThreadManager =
                ZendeNoThreadManager.getZendeNoThreadManager();
            enterMethodLn(
                (idHi << 16) | (idLo & 0xffff),
                callSiteId,
                false,
                zendeNoThreadManager.threadId,
                false,
                zendeNoThreadManager.getAndResetLineNumberHint()
            );
        }
    }

    public static void __ejt_enterExceptionalMethodLn(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            final ZendeNoThreadManager zendeNoThreadManager =
                ZendeNoThreadManager.getZendeNoThreadManager();
            enterMethodLn(
                (idHi << 16) | (idLo & 0xffff),
                callSiteId,
                false,
                zendeNoThreadManager.threadId,
                true,
                zendeNoThreadManager.getAndResetLineNumberHint()
            );
        }
    }

    public static void __ejt_filter_enterMethod(short idLo, short idHi, short callSiteId) {
        if (callTreeRecording) {
            enterFilteredMethod((idHi << 16) | (idLo & 0xffff), callSiteId, getThreadId());
        }
    }

    public static void __ejt_filter_exitMethod(short idLo, short idHi) {
        if (callTreeRecording) {
            exitFilteredMethod((idHi << 16) | (idLo & 0xffff), getThreadId());
        }
    }

    public static void __ejt_exitMethod(short idLo, short idHi) {
        if (callTreeRecording) {
            exitMethod((idHi << 16) | (idLo & 0xffff), getThreadId());
        }
    }

    public static void __ejt_exceptionHandlerMethod(short idLo, short idHi) {
        if (callTreeRecording) {
            exceptionHandlerMethod((idHi << 16) | (idLo & 0xffff), getThreadId());
        }
    }

    public static void __ejt_netIOMethod(short idLo, short idHi) {
        // Unlike the other method hooks, this one does not check callTreeRecording.
        netIOMethod((idHi << 16) | (idLo & 0xffff), getThreadId());
    }

    public static void __ejt_enterSleep() {
        // Sleep entry and exit are both reported to LockManager for the current thread, with true
        // on entry and false on exit.
        LockManager.handleSleep(Thread.currentThread(), true);
    }

    public static void __ejt_exitSleep() {
        LockManager.handleSleep(Thread.currentThread(), false);
    }

    /**
     * Delegates the default serialVersionUID computation for the class to SerialVersionUtil.
     */
    public static long __ejt_computeDefaultSUID(Class cls) {
        return SerialVersionUtil.computeDefaultSerialVersionUID(cls);
    }

    /**
     * Returns 0 when the thread has no native manager, since that is the fallback manager's id.
     */
    private static long getThreadId() {
        return ZendeNoThreadManager.getZendeNoThreadManager().threadId;
    }

    /**
     * Takes an id that is already packed, for callers that are not instrumented bytecode.
     */
    public static void netIOMethod(int id) {
        netIOMethod(id, getThreadId());
    }

    public static boolean setIgnoredForInstrumentation(boolean isIgnored) {
        return setIgnoredForInstrumentation(isIgnored, getThreadId());
    }

}

package com.zendeno.agent;

import com.zendeno.agent.util.SerialVersionCalculator;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * This class is accessed by the instrumented code.
 */
public final class InstrumentationCallee {
    static {
        try {
            // The second argument selects which set of native methods is bound to this class. A
            // failure here is only printed, so later hook calls that reach a native method throw
            // UnsatisfiedLinkError.
            NativeAgentMethods.register(InstrumentationCallee.class, 22);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * These flags are read on every hook call from instrumented code; while callTreeRecording is
     * false the method hooks return without touching the thread manager or any native code.
     */
    static boolean callTreeRecording = false;
    static boolean localTrackableRecording = false;

    private InstrumentationCallee() {
    }

    native static void enterMethodLn(int method, short callSitePos, boolean constructor, long jptm, boolean exceptional, short lnHint);

    native static void enterMethod(int method, short callSitePos, boolean constructor, long jptm, boolean exceptional);

    native static void exitMethod(int method, long jptm);

    native static void enterFilteredMethod(int method, short callSitePos, long jptm);

    native static void exitFilteredMethod(int method, long jptm);

    native static void exceptionHandlerMethod(int method, long jptm);

    native static void netIOMethod(boolean entering, long jptm);

    native static boolean setIgnoredForInstrumentation(boolean ignore, long jptm);

    native static void enterYieldContinuation(Object continuation, long jptm);

    native static ZendeNoThreadManager exitYieldContinuation(Object continuation, long jptm);

    native static ZendeNoThreadManager virtualThreadStart(Object thread, long jptm);

    native static void virtualThreadEnd(long jptm);

    /**
     * @return is the call tree recording enabled?
     */
    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }

    /**
     * @param callTreeRecording is the call tree recording enabled?
     */
    public static void setCallTreeRecording(boolean callTreeRecording) {
        InstrumentationCallee.callTreeRecording = callTreeRecording;
    }

    /**
     * @return is the localTrackableRecording enabled?
     */
    public static boolean isLocalTrackableRecording() {
        return localTrackableRecording;
    }

    public static void setLocalTrackableRecording(boolean localTrackableRecording) {
        InstrumentationCallee.localTrackableRecording = localTrackableRecording;
    }

    private static Field zendenoCallAgentField;
    private static boolean callAgentFieldNotFound = false;
    private static final String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

    /**
     * The String field is looked up once. After any failure, callAgentFieldNotFound stops all
     * further attempts, but AllocationCallee.allocRecording is still updated every time.
     */
    static void setAllocRecording(boolean allocRecording) {
        if (!callAgentFieldNotFound) {
            try {
                if (zendenoCallAgentField == null) {
                    // the field is looked up lazily with privileges; any failure disables further attempts
                    ThreadSupportProvider.getSupport().doPrivileged((Supplier<Object>) () -> {
                        try {
                            zendenoCallAgentField = String.class.getDeclaredField(ZENDENO_CALL_AGENT_FIELD_NAME);
                            ReflectionHelper.setAccessible(zendenoCallAgentField, true);
                            return null;
                        } catch (NoSuchFieldException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                // A static field is written with a null target. A missing field turns into a
                // RuntimeException inside the privileged block and is caught below.
                zendenoCallAgentField.setBoolean(null, allocRecording);
            } catch (Exception e) {
                callAgentFieldNotFound = true;
            }
        }
        AllocationCallee.allocRecording = allocRecording;
    }

    /**
     * @return is the allocRecording enabled?
     */
    static boolean isAllocRecording() {
        return AllocationCallee.allocRecording;
    }

    /**
     * Hint that the next method call is on the given linenumber.
     *
     * @param linenumber the linenumber
     */
    public static void __ejt_linenumber_hint(short linenumber) {
        if (callTreeRecording) {
            ZendeNoThreadManager jptm = ZendeNoThreadManager.getZendeNoThreadManager();
            // The hint is stored per thread on the thread manager and is consumed by the next
            // line-number-aware method entry.
            jptm.lineNumberHint = linenumber;
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon constructor entry.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     * @param callsite call site position passed to the native side
     */
    public static void __ejt_enterConstructor(short methodId, short classId, short callsite) {
        if (callTreeRecording) {
            // The class id goes into the high 16 bits and the method id into the low 16 bits. The
            // mask keeps a negative short method id from sign-extending over the class bits, so
            // class 2 with method -1 gives 0x0002FFFF.
            enterMethod(classId << 16 | (methodId & 0xffff), callsite, true, getThreadManagerPointer(), false);
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon constructor entry.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_enterConstructor(short methodId, short classId) {
        if (callTreeRecording) {
            // A call site of -1 is passed when the instrumented code supplies none.
            enterMethod(classId << 16 | (methodId & 0xffff), (short) -1, true, getThreadManagerPointer(), false);
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method entry.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_enterMethod(short methodId, short classId) {
        if (callTreeRecording) {
            enterMethod(classId << 16 | (methodId & 0xffff), (short) -1, false, getThreadManagerPointer(), false);
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method entry.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_enterExceptionalMethod(short methodId, short classId) {
        if (callTreeRecording) {
            enterMethod(classId << 16 | (methodId & 0xffff), (short) -1, false, getThreadManagerPointer(), true);
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method entry.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_enterMethodLn(short methodId, short classId) {
        if (callTreeRecording) {
            ZendeNoThreadManager jptm = ZendeNoThreadManager.getZendeNoThreadManager();
            // Reading the line number hint also clears it, so each hint set by
            // __ejt_linenumber_hint applies to at most one method entry.
            enterMethodLn(classId << 16 | (methodId & 0xffff), (short) -1, false, jptm.threadManagerPointer, false, jptm.getAndResetLineNumberHint());
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method entry.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_enterExceptionalMethodLn(short methodId, short classId) {
        if (callTreeRecording) {
            ZendeNoThreadManager jptm = ZendeNoThreadManager.getZendeNoThreadManager();
            enterMethodLn(classId << 16 | (methodId & 0xffff), (short) -1, false, jptm.threadManagerPointer, true, jptm.getAndResetLineNumberHint());
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method entry for filtered methods.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     * @param callSite call site position passed to the native side
     */
    public static void __ejt_filter_enterMethod(short methodId, short classId, short callSite) {
        if (callTreeRecording) {
            enterFilteredMethod(classId << 16 | (methodId & 0xffff), callSite, getThreadManagerPointer());
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method entry for filtered methods.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_filter_enterMethod(short methodId, short classId) {
        if (callTreeRecording) {
            enterFilteredMethod(classId << 16 | (methodId & 0xffff), (short) -1, getThreadManagerPointer());
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method exit for filtered methods.
     *
     * @param methodId id of the method entered
     * @param classId  id of the class entered
     */
    public static void __ejt_filter_exitMethod(short methodId, short classId) {
        if (callTreeRecording) {
            exitFilteredMethod(classId << 16 | (methodId & 0xffff), getThreadManagerPointer());
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon method exit.
     *
     * @param methodId id of the method exited
     * @param classId  id of the class exited
     */
    public static void __ejt_exitMethod(short methodId, short classId) {
        if (callTreeRecording) {
            exitMethod(classId << 16 | (methodId & 0xffff), getThreadManagerPointer());
        }
    }

    /**
     * Hook that is called from instrumented bytecode upon exception handler invocation.
     *
     * @param methodId id of the method exited
     * @param classId  id of the class exited
     */
    public static void __ejt_exceptionHandlerMethod(short methodId, short classId) {
        if (callTreeRecording) {
            exceptionHandlerMethod(classId << 16 | (methodId & 0xffff), getThreadManagerPointer());
        }
    }

    /**
     * Unlike the method hooks, the net I/O, sleep and continuation hooks do not check
     * callTreeRecording and always call through.
     */
    public static void __ejt_enterNetIO() {
        netIOMethod(true, getThreadManagerPointer());
    }

    public static void __ejt_exitNetIO() {
        netIOMethod(false, getThreadManagerPointer());
    }

    public static void __ejt_enterSleep() {
        LockManager.handleSleep(true);
    }

    public static void __ejt_exitSleep() {
        LockManager.handleSleep(false);
    }

    public static long __ejt_computeDefaultSUID(Class clazz) {
        return SerialVersionCalculator.computeSerialVersionUid(clazz);
    }

    private static long getThreadManagerPointer() {
        return ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer;
    }

    public static boolean setIgnoredForInstrumentation(boolean ignore) {
        return setIgnoredForInstrumentation(ignore, getThreadManagerPointer());
    }

    public static void __ejt_i_enter_yieldContinuation(Object continuation) {
        // This passes false to the virtual thread manager lookup, while only vthreadRun passes
        // true.
        enterYieldContinuation(continuation, ZendeNoThreadManager.getZendeNoVirtualThreadManager(false).threadManagerPointer);
    }

    public static void __ejt_i_exit_yieldContinuation(Object continuation) {
        ZendeNoThreadManager jptm = ZendeNoThreadManager.getZendeNoVirtualThreadManager(false);
        // The carrier aggregator returned by the native side replaces the one held by this manager
        // after every yield.
        jptm.setCarrierAggregator(exitYieldContinuation(continuation, jptm.threadManagerPointer));
    }

    public static void __ejt_i_enter_vthreadRun(Object vthread) {
        ZendeNoThreadManager jptm = ZendeNoThreadManager.getZendeNoVirtualThreadManager(true);
        jptm.setCarrierAggregator(virtualThreadStart(vthread, jptm.threadManagerPointer));
    }

    public static void __ejt_i_enter_vthreadEndEvent() {
        virtualThreadEnd(ZendeNoThreadManager.getZendeNoVirtualThreadManager(false).threadManagerPointer);
    }
}

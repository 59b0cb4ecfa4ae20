/*
 * Instruments Kotlin coroutine continuations and Ktor pipeline execution so that the time a
 * coroutine spends suspended is recorded against the call site that created it.
 * getInterceptionMethods declares which constructors and methods get hooked and which handler each
 * one reaches. recordInvokeSuspend and recordResume build a CallSiteEntry for each continuation
 * and store it either on the object itself or in a shared map. The per-thread state carries values
 * between calls: setLabel stores a label that later serves as the line number, and enterCoroutine
 * leaves a frame that exitInterception consumes. Through that frame, a result that signals
 * suspension starts a timer, and the next enterCoroutine on the same continuation stops it.
 */
package com.zendeno.agent.probe.coroutine;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.callee.ZendeNoCacheHolder;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.callsite.CallSiteResolver;
import com.zendeno.agent.util.ContinuationFieldUtil;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JmsType;
import com.zendeno.agent.util.common.collect.maps.EntryCacheBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-thread frames and line numbers live in threadState, while entries and the reset time are
 * static and therefore shared by every instance.
 */
public class CoroutineProbe extends CoroutineProbeBase {
    private static final int maxDepth = 100;
    private final ThreadLocal<ProbeState.ThreadProbeState> threadState;
    /**
     * Maps a continuation to its CallSiteEntry for objects that are not ZendeNoCacheHolder
     * instances, and is built with weak keys.
     */
    private static final Map<Object, CallSiteEntry> entryCache = new EntryCacheBuilder()
            .weakKeys().makeMap();

    /**
     * Line numbers are tracked unless the system property zendeno.trackingSuspendedNoLineNumbers
     * is set to true.
     */
    private static final boolean trackLineNumbers = !Boolean.getBoolean("zendeno.trackingSuspendedNoLineNumbers");
    // Lower bound for suspension start times, moved forward on each reset
    private static long startNanos = Long.MIN_VALUE;
    /**
     * Set when a call site is passed over or no entry is found, and cleared only by reset.
     */
    boolean pendingDeferred, pendingRoot;
    boolean deferredFlag = false;

    // Holds the lazily resolved offset of the "continuation" field:
    // MIN_LABEL means not resolved yet, MAX_LABEL means not available.
    public interface LabelHolder {
        int MIN_LABEL = Integer.MIN_VALUE;
        int MAX_LABEL = Integer.MAX_VALUE;

        int getLabel();

        void setLabel(int value);
    }

    /**
     * Holds the call site for one continuation and reacts to suspension (onEnter) and to
     * resumption (onExit).
     */
    abstract static class CallSiteEntry {
        final int kind;
        private final int lineNumber;
        protected final boolean withLines;
        private long methodId;
        private boolean completed;

        public CallSiteEntry(int kind, int lineNumber, boolean withLines) {
            this.kind = kind;
            this.lineNumber = lineNumber;
            this.withLines = withLines;
        }

        public abstract void onEnter(boolean enterFlag);

        public abstract void onExit(long exitTime);

        /**
         * Zero doubles as "not computed yet", so the id is looked up once and then cached. The
         * line number is part of the key only when withLines is set.
         */
        public long getMethodId() {
            long result = this.methodId;
            if (result == 0L) {
                String localString = CallSite.getLocalString(kind, withLines?
                        lineNumber : 0L, 0);
                result = ProbeHandler.getLocalCallSiteMethodId(kind,
                        localString, 7);
                methodId = result;
            }
            return result;
        }

        /**
         * Returns true on the first call only, and enterCoroutine passes the result to
         * enterSpecialMethod.
         */
        public boolean takeFirst() {
            boolean first = !completed;
            completed = true;
            return first;
        }

        public abstract int kindCode();

        /**
         * Entries that answer true here are skipped entirely by enterCoroutine.
         */
        public boolean isCompleted() {
            return false;
        }
    }

    /**
     * Passed to CallSiteResolver.resolveKind when a coroutine's kind is being classified.
     */
    private static final String[] ktorHandlerClasses = new String[]{
            "io.ktor.server.netty.NettyApplicationCallHandler",
            "io.ktor.server.jetty.JettyKtorHandler",
            "io.ktor.server.servlet.KtorServlet",
            "io.ktor.server.routing.Route$buildPipeline$1$1",
            "io.ktor.server.jetty.jakarta.JettyKtorHandler",
            "io.ktor.server.servlet.jakarta.KtorServlet",
            "io.ktor.server.routing.RoutingNode$buildPipeline$1$1"};

    /**
     * The tracking array is shared with the caller, so writes such as the one in
     * isPossiblyTracking are visible outside this class.
     */
    public CoroutineProbe(ThreadLocal<ProbeState.ThreadProbeState> localInfo, boolean[] tracking) {
        super(true);
        this.threadState = localInfo;
        this.possibleTracking = tracking;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        List<InterceptionDefinition> list = new ArrayList<>();
        // The first BaseContinuationImpl constructor hook passes argument 0, the completion
        // continuation, to initBase.
        list.add(new InterceptionDefinition(
                "kotlin/coroutines/jvm/internal/BaseContinuationImpl",
                "<init>", "(Lkotlin/coroutines/Continuation;)V",
                38655768576L).setHandlerName("initBase").setParameterIndices(new int[]{0}));
        list.add(new InterceptionDefinition(
                "kotlin/coroutines/jvm/internal/BaseContinuationImpl",
                "<init>", null, 2104320L));
        list.add(new InterceptionDefinition(
                "kotlin/coroutines/jvm/internal/BaseContinuationImpl",
                "invokeSuspend", "(Ljava/lang/Object;)Ljava/lang/Object;",
                34426871826L).setHandlerName("invokeSuspend"));
        // The dispatch and scheduleResumeAfterDelay hooks both go to the same handler, dispatch.
        list.add(new InterceptionDefinition(
                "kotlinx/coroutines/CoroutineDispatcher", "dispatch",
                "(Lkotlin/coroutines/CoroutineContext;Ljava/lang/Runnable;)V",
                24848L).setHandlerName("dispatch"));
        list.add(new InterceptionDefinition("kotlinx/coroutines/Delay",
                "scheduleResumeAfterDelay",
                "(JLjava/util/concurrent/TimeUnit;Lkotlinx/coroutines/CancellableContinuation;)V",
                24848L).setHandlerName("dispatch"));
        // Both spellings of the Ktor execute method are hooked with parameter index 1, which is
        // the continuation argument, and only when the COROUTINES feature applies.
        list.add(
                new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun", "execute",
                        "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                        38658914304L)
                        .setHandlerName("ktorExecute").setParameterIndices(new int[]{1}).setFeature(JmsType.COROUTINES));
        list.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun",
                "execute$ktor_utils",
                "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                38658914304L)
                .setHandlerName("ktorExecute").setParameterIndices(new int[]{1}).setFeature(JmsType.COROUTINES));
        list.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun$continuation$1",
                "resumeWith", "(Ljava/lang/Object;)V",
                34359762946L).setHandlerName("ktorResume"));
        // Each of the four Kotlin continuation base classes gets the same hook set from
        // addInterceptions.
        addInterceptions(
                "kotlin/coroutines/jvm/internal/ContinuationImpl", list);
        addInterceptions(
                "kotlin/coroutines/jvm/internal/SuspendLambda", list);
        addInterceptions(
                "kotlin/coroutines/jvm/internal/RestrictedContinuationImpl",
                list);
        addInterceptions(
                "kotlin/coroutines/jvm/internal/RestrictedSuspendLambda",
                list);
        return list.toArray(new InterceptionDefinition[0]);
    }

    public void addInterceptions(String className,
                                 List<InterceptionDefinition> list) {
        // The two initSubParam hooks differ only in their descriptor fragment and parameter index
        // (0 versus -1). Like the initSub hook, they are limited to maxDepth.
        list.add(new InterceptionDefinition(className, "<init>",
                "(Lkotlin/coroutines/Continuation;",
                583022592L).setHandlerName("initSubParam")
                .setMaxDepth(maxDepth).setParameterIndices(new int[]{0}));
        list.add(new InterceptionDefinition(className, "<init>",
                "Lkotlin/coroutines/Continuation;)V",
                566245376L).setHandlerName("initSubParam")
                .setMaxDepth(maxDepth).setParameterIndices(new int[]{-1}));
        list.add(new InterceptionDefinition(className, "<init>",
                null, 549468160L
        ).setHandlerName("initSub").setMaxDepth(maxDepth));
        list.add(new InterceptionDefinition(className, "<init>",
                null, 2104320L));
        long liveFlags = 547372032L;
        list.add(new InterceptionDefinition(className, "getLabel", null,
                liveFlags));
        list.add(new InterceptionDefinition(className, "setLabel", null,
                liveFlags));
        list.add(new InterceptionDefinition(className, "<init>", null,
                liveFlags));
        list.add(new InterceptionDefinition(className, "create", null,
                liveFlags));
        list.add(new InterceptionDefinition(className, "invoke", null,
                liveFlags));
    }

    /**
     * Moves the static lower bound for suspension start times. Because it is static, one reset
     * affects the timing entries of all probes.
     */
    public void reset() {
        startNanos = System.nanoTime();
        pendingDeferred = false;
        pendingRoot = false;
    }

    private boolean isRecording() {
        return InstrumentationCallee.isLocalTrackableRecording() && tracking;
    }

    /**
     * Sets possibleTracking[8] whenever local recording is active, even if tracking itself is off.
     */
    private boolean isPossiblyTracking() {
        if (InstrumentationCallee.isLocalTrackableRecording()) {
            possibleTracking[8] = true;
            return tracking;
        }
        return false;
    }

    /**
     * The label written here is read back as the line number by recordInvokeSuspend on the same
     * thread.
     */
    public void setLabelFor(Object continuation, int label) {
        if (isRecording() && continuation != null) {
            threadState.get().lineNumber = label;
        }
    }

    public void setLabel(int label) {
        if (isRecording()) {
            threadState.get().lineNumber = label;
        }
    }

    /**
     * Does nothing unless resumedWrapped already has an entry. The object read from resumed at the
     * resolved offset is then recorded with task type 2, wrapping that entry.
     */
    public void recordResume(Class
                                     continuationClass, LabelHolder continuation, Object resumed,
                             Object resumedWrapped, int lineNumber) {
        if (resumed == null || resumedWrapped == null) return;
        if (!isRecording()) return;
        CallSiteEntry entry = lookupEntry(resumedWrapped);
        if (entry == null) {
            return;
        }

        // The offset is resolved only once per holder. MIN_LABEL means "not tried" and MAX_LABEL
        // means "unusable", so a failed lookup is stored and never retried.
        int label = continuation.getLabel();
        if (label == LabelHolder.MIN_LABEL) {
            try {
                Field labelField = continuationClass.getDeclaredField("continuation");
                long longLabel = ContinuationFieldUtil.fieldOffset(labelField);
                // The bounds are strict so that a real offset can never match either sentinel. For
                // example, an offset of 24 is stored as 24, while a failed lookup stores
                // MAX_LABEL.
                if (longLabel > Integer.MIN_VALUE && longLabel < Integer.MAX_VALUE) {
                    label = (int) longLabel;
                } else {
                    label = Integer.MAX_VALUE;
                }
            } catch (Throwable e) {
                label = Integer.MAX_VALUE;
            }
            continuation.setLabel(label);
        }
        if (label != LabelHolder.MAX_LABEL) {
            Object flag = ContinuationFieldUtil.getObject(resumed, label);
            recordEntry((byte) 2, lineNumber, flag, entry, true);
        }
    }

    /**
     * The entry looked up for onEnter becomes the one wrapped for coroutine. The decision about
     * whether to time suspensions comes from the superclass check below.
     */
    public void recordInvokeSuspend(Class continuationClass,
                                    Object coroutine, Object onEnter) {
        if (coroutine == null || onEnter == null) return;
        if (!isPossiblyTracking()) return;
        boolean noLookup = true;
        CallSiteEntry entry = lookupEntry(onEnter);
        if (entry == null) {
            // When no entry exists and onEnter is itself an instance of continuationClass, nothing
            // is recorded.
            if (continuationClass.isInstance(onEnter)) return;
            Class superClass = coroutine.getClass().getSuperclass();
            if (superClass != null) {
                String superName = superClass.getName();
                // Continuations whose superclass name is one of the two restricted Kotlin bases
                // are not timed. They get an UnsuspendedEntry or a CompletedEntry instead.
                noLookup = !(superName == "kotlin.coroutines.jvm.internal.RestrictedContinuationImpl"
                        || superName == "kotlin.coroutines.jvm.internal.RestrictedSuspendLambda");
            }
        }

        // The line number is whatever setLabel or setLabelFor last stored on this thread.
        int lineNumber = threadState.get().lineNumber;
        byte taskType = CallSiteResolver.resolveKind(coroutine.getClass(), lineNumber, ktorHandlerClasses);
        recordEntry(taskType, lineNumber, coroutine, entry, noLookup);
    }

    /**
     * Chooses the entry type. With an existing entry it builds a WrappedEntry. With none, a timed
     * entry builds a SuspendTimingEntry, except that task type 1 only sets pendingDeferred while
     * deferredFlag is false. An untimed entry with task type 1 becomes a CompletedEntry, and any
     * other untimed entry becomes an UnsuspendedEntry.
     */
    private void recordEntry(byte taskType, int lineNumber, Object coroutine, CallSiteEntry entry, boolean trackEnter) {
        if (entry == null) {
            if (trackEnter) {
                if (!deferredFlag && taskType == 1) {
                    pendingDeferred = true;
                } else {
                    int callSiteOptions = ProbeState.captureCallSite(
                            true, true, false, false);
                    // A zero result from captureCallSite means no call site was captured, and no
                    // entry is cached in that case.
                    if (callSiteOptions != 0) {
                        cacheEntry(coroutine, new SuspendTimingEntry(callSiteOptions, lineNumber, CallSiteResolver.withLineNumber(taskType)));
                    }
                }
            } else if (taskType != 1) {
                cacheEntry(coroutine, new UnsuspendedEntry(lineNumber, CallSiteResolver.withLineNumber(taskType)));
            } else {
                cacheEntry(coroutine, new CompletedEntry(lineNumber));
            }
        } else {
            // The third capture option is enabled only for task type 3.
            int callSiteOptions = ProbeState.captureCallSite(true, true, taskType == 3, false);

            if (callSiteOptions != 0) {
                cacheEntry(coroutine, new WrappedEntry(callSiteOptions, lineNumber, CallSiteResolver.withLineNumber(taskType), entry));
            }
        }
    }

    /**
     * Must store entries in the same place that lookupEntry reads them from: the holder's own
     * field, or entryCache otherwise.
     */
    private static void cacheEntry(Object coroutine, CallSiteEntry entry) {
        if (coroutine instanceof ZendeNoCacheHolder) {
            ((ZendeNoCacheHolder) coroutine).__ejt_transient_cache(entry);
        } else {
            entryCache.put(coroutine, entry);
        }
    }

    public void enterContinuation(Object coroutine) {
        enterCoroutine(coroutine);
    }

    public void exitCoroutine() {
        exitInterception(false, null);
    }

    public void exitCoroutineWith(Object coroutineResult) {
        exitInterception(true, coroutineResult);
    }

    /**
     * Consumes the frame left by enterCoroutine. It exits the span first, then tells the entry
     * whether this return was a suspension.
     */
    public void exitInterception(boolean checkResult, Object coroutineResult) {
        ProbeState.ThreadProbeState state = threadState.get();
        ProbeState.ProbeFrame frame = state.getFrame();
        if (frame != null) {
            long spanId = frame.methodId;
            if (spanId != 0) {
                state.callee.exitInterceptionMethod(spanId, null);
            }
            if (checkResult) {
                CallSiteEntry entry = frame.entry;
                if (entry != null) {
                    boolean suspended = false;
                    // A result whose class name is CoroutineSingletons counts as a suspension. Any
                    // other result, including null, counts as a normal return, which clears a
                    // pending timer.
                    if (coroutineResult != null &&
                            coroutineResult.getClass().getName() == "kotlin.coroutines.intrinsics.CoroutineSingletons") {
                        suspended = true;
                    }
                    entry.onEnter(suspended);
                }
            }
        }
    }

    /**
     * Always replaces the thread's frame, using null when not recording, when there is no entry,
     * or when the entry is completed. This keeps exitInterception from acting on a stale frame.
     */
    public void enterCoroutine(Object coroutine) {
        ProbeState.ProbeFrame result = null;
        ProbeState.ThreadProbeState state = threadState.get();
        if (isRecording() && coroutine != null) {
            CallSiteEntry entry = lookupEntry(coroutine);

            if (entry != null) {
                if (!entry.isCompleted()) {
                    // Resuming ends any suspension timed since the last exitInterception, so
                    // onExit must run before the new span is entered.
                    entry.onExit(state.spanId);
                    long methodId = entry.getMethodId();
                    int kindCode = entry.kindCode();
                    state.callee.enterSpecialMethod(methodId, kindCode, entry.takeFirst(), true);
                    result = new ProbeState.ProbeFrame(methodId, entry);
                }
            } else {
                // A continuation without an entry is only flagged here, and no frame is created
                // for it.
                pendingRoot = true;
            }
        }
        state.setFrame(result);
    }

    private static CallSiteEntry lookupEntry(Object coroutine) {
        if (coroutine instanceof ZendeNoCacheHolder) {
            ZendeNoCacheHolder holder = (ZendeNoCacheHolder) coroutine;
            return (CallSiteEntry) holder.__ejt_transient_cache();
        }
        return entryCache.get(coroutine);
    }

    public void incrementDepth() {
        threadState.get().depth++;
    }

    /**
     * The depth never drops below zero, even when calls are unbalanced.
     */
    public void decrementDepth() {
        ProbeState.ThreadProbeState t = threadState.get();
        if (t.depth > 0)
            t.depth--;
    }

    /**
     * Picks the kind code from whether line numbers are part of the call site.
     */
    private static int suspendKind(boolean withLines) {
        return withLines ? 7 : 9;
    }

    private static final class UnsuspendedEntry extends CallSiteEntry {
        public UnsuspendedEntry(int lineNumber,
                                boolean withLines) {
            super(0, lineNumber, withLines);
        }

        @Override
        public int kindCode() {
            return suspendKind(withLines);
        }

        @Override
        public void onEnter(boolean suspended) {
        }

        @Override
        public void onExit(long spanId) {
        }
    }

    /**
     * Returning true from isCompleted makes enterCoroutine ignore these entries, so they never
     * open a span or record time.
     */
    private static final class CompletedEntry extends CallSiteEntry {
        public CompletedEntry(int lineNumber) {
            super(0, lineNumber, false);
        }

        @Override
        public int kindCode() {
            return suspendKind(true);
        }

        @Override
        public void onEnter(boolean suspended) {
        }

        @Override
        public void onExit(long spanId) {
        }

        @Override
        public boolean isCompleted() {
            return true;
        }
    }

    /**
     * Forwards suspension timing to the entry it wraps, while reporting its own call site and kind
     * code.
     */
    private static final class WrappedEntry extends CallSiteEntry {
        private final CallSiteEntry inner;

        @Override
        public int kindCode() {
            return withLines ? 8 : 10;
        }

        public WrappedEntry(int kind, int lineNumber,
                            boolean withLines, CallSiteEntry existing) {
            super(kind, lineNumber, withLines);
            // Flattens nesting so that inner is never itself a WrappedEntry, and every wrapper
            // forwards straight to the original entry.
            this.inner = existing instanceof WrappedEntry ?
                    ((WrappedEntry) existing).inner : existing;
        }

        @Override
        public void onEnter(boolean enterFlag) {
            inner.onEnter(enterFlag);
        }

        @Override
        public void onExit(long exitTime) {
            inner.onExit(exitTime);
        }
    }

    /**
     * Measures how long a continuation stays suspended, from onEnter(true) to the next onExit.
     */
    private static final class SuspendTimingEntry extends
            CallSiteEntry {
        private long cachedMethodId;
        private long startNanos;

        public SuspendTimingEntry(int kind, int lineNumber,
                                  boolean withLines) {
            super(kind, lineNumber, withLines);
            cachedMethodId = 0;
        }

        @Override
        public int kindCode() {
            return suspendKind(withLines);
        }

        @Override
        public void onEnter(boolean enterFlag) {
            // A false flag clears the start time, so a normal return cancels any timing that was
            // pending.
            if (enterFlag) {
                startNanos = System.nanoTime();
            } else {
                startNanos = 0;
            }
        }

        @Override
        public void onExit(long spanId) {
            long startTime = startNanos;
            if (startTime != 0) {
                long initialTime = CoroutineProbe.startNanos;
                // The start is clamped to the last reset time, using subtraction to compare
                // nanoTime values. For example, if the continuation suspends at 100, a reset
                // happens at 150 and it resumes at 400, the recorded duration is (400 - 150) /
                // 1000 microseconds.
                if (startTime - initialTime < 0) {
                    startTime = initialTime;
                }
                long durationMicros = (System.nanoTime() - startTime) / 1000;
                int methodId = kind;
                // Small ids are recorded directly as a short, but only while line numbers are
                // tracked. Otherwise a method id looked up by name is used and cached, with zero
                // meaning "not looked up yet".
                if (methodId < 0x7fff && isLineNumbersTracked()) {
                    ProbeHandler.Native.recordTrackingSuspendedTime(0L, (short) methodId, durationMicros, spanId);
                } else {
                    long methodIDByName = cachedMethodId;
                    if (methodIDByName == 0) {
                        methodIDByName = ProbeHandler.getTrackingSuspendedMethodId(
                                CallSite.getLocalString(methodId, 0L, 0));
                        cachedMethodId = methodIDByName;
                    }
                    ProbeHandler.Native.recordTrackingSuspendedTime(methodIDByName, (short) 0, durationMicros, spanId);
                }
                // Clearing the start time means a second onExit without a new suspension records
                // nothing.
                startNanos = 0;
            }
        }
    }

    static boolean isLineNumbersTracked() {
        return CoroutineProbe.trackLineNumbers;
    }
}

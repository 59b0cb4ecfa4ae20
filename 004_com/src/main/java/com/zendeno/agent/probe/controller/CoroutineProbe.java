/*
 * Instruments Kotlin coroutine continuations, dispatchers and the Ktor pipeline so that the time a
 * coroutine spends suspended can be reported against the call site that resumed it. When a
 * continuation is resumed, a ProbeFrame is attached to it, either inside the object itself when it
 * is a ZendeNoCacheHolder or in a static map. enterFrame and exitFrame bracket each step,
 * reporting entry to the thread manager and starting the suspension timer when the step returns
 * the CoroutineSingletons marker. Per-thread state lives in the shared ThreadLocal<ThreadState>,
 * and every enterFrame pushes one token that the matching exitFrame pops.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.callee.ZendeNoCacheHolder;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.controller.TrackingProbe.InvocationToken;
import com.zendeno.agent.probe.controller.TrackingProbe.ThreadState;
import com.zendeno.agent.probe.frame.FrameTypes;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.FieldAccess;
import com.zendeno.agent.util.ProbeFeature;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Probe instrumenting coroutines.
 */
public class CoroutineProbe extends AbstractProbe {

    /**
     * Depth limit given to every constructor interception added by addContinuationMethods.
     */
    private static final int MAX_DEPTH = 100;

    /**
     * True unless the system property is set to true; when false, SuspendedFrame.recordElapsed
     * always reports through a resolved method id instead of the short call-site id.
     */
    private static final boolean TRACK_LINE_NUMBERS =
        !Boolean.getBoolean("zendeno.trackingSuspendedNoLineNumbers");

    /**
     * Handed to FrameTypes.typeOf when onResume classifies the frame type of a resumed
     * continuation.
     */
    private static final String[] KTOR_HANDLER_CLASSES = {
        "io.ktor.server.netty.NettyApplicationCallHandler",
        "io.ktor.server.jetty.JettyKtorHandler",
        "io.ktor.server.servlet.KtorServlet"
    };

    private static final String CONTINUATION_BASE_CLASS =
        "kotlin/coroutines/jvm/internal/BaseContinuationImpl";

    /**
     * While false, a root resume of type 1 only sets pendingResume and attaches no frame.
     */
    boolean initialized = false;

    /** Set when a resume without a frame was seen before initialization. */
    boolean pendingResume;

    /** Set when a frame was entered for an object without an attached frame. */
    boolean pendingRoot;

    /**
     * Holds the frames of tracked objects that are not ZendeNoCacheHolder instances; it is static,
     * so every probe instance shares it, and frameOf must read from the same place that
     * attachFrame writes to.
     */
    private static final Map<Object, ProbeFrame> frameCache = new com.zendeno.agent.util.a.a.b.g().j().e();
    /**
     * Shared per-thread state: savedCalls carries the last recorded line into onResume, the token
     * stack pairs enterFrame with exitFrame, and activeCalls counts nesting.
     */
    private final ThreadLocal<ThreadState> threadState;

    /**
     * Baseline set by resetState; suspension start times earlier than this are clamped to it.
     */
    private static long startNanos = Long.MIN_VALUE;

    /**
     * The possibleTracking array is shared with the caller; markPossibleTracking writes slot 8 of
     * it.
     */
    public CoroutineProbe(ThreadLocal<ThreadState> threadState, boolean[] possibleTracking) {
        super(true);
        this.threadState = threadState;
        this.possibleTracking = possibleTracking;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> im = new ArrayList<InterceptionMethod>();
        // Constructor of the base continuation class that takes a parent Continuation, routed to
        // the initBase handler with argument 0 selected.
        im.add(new InterceptionDefinition(CONTINUATION_BASE_CLASS, "<init>", "(Lkotlin/coroutines/Continuation;)V", 1062912)
            .withHandler("initBase")
            .withArguments(new int[]{0}));
        im.add(new InterceptionDefinition(CONTINUATION_BASE_CLASS, "<init>", null, 2104320));
        // invokeSuspend runs each resumed step of a coroutine body.
        im.add(new InterceptionDefinition(CONTINUATION_BASE_CLASS, "invokeSuspend", "(Ljava/lang/Object;)Ljava/lang/Object;", 67133458)
            .withHandler("invokeSuspend"));
        // Dispatching a Runnable and scheduling a delayed resume both go to the same dispatch
        // handler.
        im.add(new InterceptionDefinition("kotlinx/coroutines/CoroutineDispatcher", "dispatch",
            "(Lkotlin/coroutines/CoroutineContext;Ljava/lang/Runnable;)V", 24848)
            .withHandler("dispatch"));
        im.add(new InterceptionDefinition("kotlinx/coroutines/Delay", "scheduleResumeAfterDelay",
            "(JLjava/util/concurrent/TimeUnit;Lkotlinx/coroutines/CancellableContinuation;)V",
            24848)
            .withHandler("dispatch"));
        // Only active under ProbeFeature.COROUTINES; the execute argument at index 1 supplies the
        // frame that onKtorExecute links to the gun's own continuation.
        im.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun", "execute",
            "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
            4208640)
            .withHandler("ktorExecute").withArguments(new int[]{1}).withFeature(ProbeFeature.COROUTINES));
        im.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun$continuation$1",
            "resumeWith", "(Ljava/lang/Object;)V", 24578)
            .withHandler("ktorResume"));

        // The restricted variants are registered as well, and onResume treats continuations whose
        // superclass is a restricted class as non-root.
        addContinuationMethods("kotlin/coroutines/jvm/internal/ContinuationImpl", im);
        addContinuationMethods("kotlin/coroutines/jvm/internal/SuspendLambda", im);

        addContinuationMethods("kotlin/coroutines/jvm/internal/RestrictedContinuationImpl", im);
        addContinuationMethods("kotlin/coroutines/jvm/internal/RestrictedSuspendLambda", im);

        return im.toArray(new InterceptionMethod[0]);
    }

    /**
     * Adds nine definitions per class: two initSubParam constructor hooks whose descriptor strings
     * open with and close with a Continuation parameter (argument indices 0 and -1), two other
     * constructor hooks, and five definitions sharing one flag value.
     */
    public void addContinuationMethods(String clazz, List<InterceptionMethod> im) {
        im.add(new InterceptionDefinition(clazz, "<init>", "(Lkotlin/coroutines/Continuation;",
            583022592).
            withHandler("initSubParam").withMaxDepth(MAX_DEPTH).withArguments(new int[]{0}));
        im.add(new InterceptionDefinition(clazz, "<init>", "Lkotlin/coroutines/Continuation;)V",
            566245376).withHandler("initSubParam").withMaxDepth(MAX_DEPTH).withArguments(new int[]{-1}));
        im.add(new InterceptionDefinition(clazz, "<init>", null, 549468160).withHandler("initSub").withMaxDepth(MAX_DEPTH));
        im.add(new InterceptionDefinition(clazz, "<init>", null, 2104320));

        int dep = 547372032;
        im.add(new InterceptionDefinition(clazz, "getLabel", null, dep));
        im.add(new InterceptionDefinition(clazz, "setLabel", null, dep));

        im.add(new InterceptionDefinition(clazz, "<init>", null, dep));
        im.add(new InterceptionDefinition(clazz, "create", null, dep));
        im.add(new InterceptionDefinition(clazz, "invoke", null, dep));
    }

    /**
     * Restarts the suspension baseline and clears both pending flags, so anything suspended before
     * this call is measured only from now.
     */
    public void resetState() {
        startNanos = System.nanoTime();
        pendingResume = false;
        pendingRoot = false;
    }

    /**
     * Both the local recording state and the inherited tracking flag must be on.
     */
    private boolean isTrackingActive() {
        return InstrumentationCallee.isLocalTrackableRecording() && tracking;
    }

    /**
     * Notes in slot 8 that a coroutine resume happened while recording, even when tracking is off;
     * returns the tracking flag only in that case, otherwise false.
     */
    private boolean markPossibleTracking() {
        if (InstrumentationCallee.isLocalTrackableRecording()) {
            possibleTracking[8] = true;
            return tracking;
        }
        return false;
    }

    /**
     * Stores the line only when the argument is non-null; onResume later reads savedCalls as the
     * line of the frame it attaches.
     */
    public void recordLine(Class<?> trackedClass, Object trackedObject, Object argument, int lineNumber) {
        if (isTrackingActive() && argument != null) {
            threadState.get().savedCalls = lineNumber;
        }
    }

    public void recordLineOnly(Class<?> trackedClass, Object trackedObject, int lineNumber) {
        if (isTrackingActive()) {
            threadState.get().savedCalls = lineNumber;
        }
    }

    /**
     * Attaches a frame to the continuation stored in the "continuation" field of the SuspendFunctionGun,
     * linked to the frame of the executed argument. The field offset is cached in the offset holder.
     */
    public void onKtorExecute(Class<?> trackedClass, KtorOffsetHolder declaringClass, Object trackedObject, Object argument, int lineNumber) {
        if (trackedObject != null && argument != null && isTrackingActive()) {
            ProbeFrame frame = frameOf(argument);
            if (frame != null) {
                // The offset is cached per declaring class; MIN_OFFSET marks it as not yet
                // resolved.
                int val = declaringClass.getKtorFunctionGunContinuationOffset();
                if (val == KtorOffsetHolder.MIN_OFFSET) {
                    try {
                        long off = FieldAccess.fieldOffset(trackedClass.getDeclaredField("continuation"));
                        // Both bounds are exclusive, so Integer.MIN_VALUE (the unresolved marker)
                        // and Integer.MAX_VALUE (the unavailable marker) never come out as real
                        // offsets; an offset of 16, for example, is cached as 16.
                        if (off > Integer.MIN_VALUE && off < Integer.MAX_VALUE) {
                            val = (int) off;
                        } else {
                            val = Integer.MAX_VALUE;
                        }
                    } catch (Throwable t) {
                        // A missing field or a failed lookup is cached as unavailable, so the
                        // reflection is not repeated for this class.
                        val = Integer.MAX_VALUE;
                    }
                    declaringClass.setKtorFunctionGunContinuationOffset(val);
                }
                if (val != Integer.MAX_VALUE) {
                    Object element = FieldAccess.getObject(trackedObject, val);
                    // Because a previous frame is passed, pushFrame always builds a
                    // DelegatingFrame here and ignores the root flag.
                    pushFrame((byte) 2, lineNumber, element, frame, true);
                }
            }
        }
    }

    /**
     * Attaches a frame to the resumed continuation, linked to the frame of the argument if it has
     * one. An argument without a frame that is itself an instance of the tracked class gets
     * nothing attached. Otherwise the frame is a root unless the continuation's direct superclass
     * is one of the restricted classes; with no superclass it stays a root.
     */
    public void onResume(Class<?> trackedClass, Object trackedObject, Object argument) {
        if (trackedObject != null && argument != null && markPossibleTracking()) {
            ProbeFrame frame = frameOf(argument);
            boolean isRoot = true;
            if (frame == null) {
                if (trackedClass.isInstance(argument)) {
                    return;
                }
                Class<?> clz = trackedObject.getClass().getSuperclass();
                if (null != clz) {
                    String clzName = clz.getName();
                    isRoot =
                        clzName != "kotlin.coroutines.jvm.internal.RestrictedContinuationImpl" &&
                        clzName !=  "kotlin.coroutines.jvm.internal.RestrictedSuspendLambda";
                }
            }
            // The line comes from the last recordLine or recordLineOnly call on this thread, or
            // from onKtorExecute's line when that path is used.
            int liveCalls = threadState.get().savedCalls;
            pushFrame(FrameTypes.typeOf(trackedObject.getClass(), liveCalls, KTOR_HANDLER_CLASSES),
                liveCalls, trackedObject, frame, isRoot);
        }
    }

    /**
     * Chooses the frame kind. With no previous frame, a root resume becomes a SuspendedFrame, or
     * before initialization only sets pendingResume for type 1. A non-root resume becomes a
     * CompletedFrame for type 1 and a PlainFrame otherwise. With a previous frame it becomes a
     * DelegatingFrame, and type 3 changes the call-site request. A call-site id of 0 attaches
     * nothing.
     */
    private void pushFrame(byte type, int line, Object trackedObject, ProbeFrame prev,
                           boolean isRoot) {
        if (null == prev) {
            if (isRoot) {
                if (!initialized && type == 1) {
                    pendingResume = true;
                } else {
                    int site = TrackingProbe.callSiteId(true, true, false, false);
                    if (site != 0) {
                        attachFrame(trackedObject, new SuspendedFrame(site, line, FrameTypes.hasOffset(type)));
                    }
                }
            } else {
                if (type != 1) {
                    attachFrame(trackedObject, new PlainFrame(line, FrameTypes.hasOffset(type)));
                } else {
                    attachFrame(trackedObject, new CompletedFrame(line));
                }
            }
        } else {
            int site = TrackingProbe.callSiteId(true, true, type == 3, false);
            if (site != 0) {
                attachFrame(trackedObject,
                    new DelegatingFrame(site, line, FrameTypes.hasOffset(type), prev));
            }
        }
    }

    /**
     * Holder objects carry their frame in their own cache slot; anything else is keyed in the
     * static map.
     */
    private static void attachFrame(Object o, ProbeFrame frame) {
        if (o instanceof ZendeNoCacheHolder) {
            ((ZendeNoCacheHolder)o).__ejt_transient_cache(frame);
        } else {
            frameCache.put(o, frame);
        }
    }

    public void onEnter(Class<?> trackedClass, Object trackedObject) {
        enterFrame(trackedClass, trackedObject);
    }

    /**
     * An exception exit pops the token but leaves the frame's suspension state unchanged.
     */
    public void onExit(Class<?> trackedClass) {
        exitFrame(false, null);
    }

    public void onExitReturn(Object argument, Class<?> trackedClass) {
        exitFrame(true, argument);
    }

    /**
     * Pops the token pushed by the matching enterFrame, even if that token is null. A token id of
     * 0 means no method entry was reported, so no exit is reported. On a normal return, the frame
     * becomes active only if the returned object is a CoroutineSingletons value, the marker a
     * suspending step returns. For a SuspendedFrame this starts the timer; any other return clears
     * it.
     */
    public void exitFrame(boolean hasTrackedObject, Object trackedObject) {
        ThreadState state = threadState.get();
        InvocationToken token = state.popToken();
        if (token != null) {
            long id = token.tokenId;
            if (id != 0L) {
                state.threadManager.exitInterceptionMethod(id, null);
            }
            if (hasTrackedObject) {
                ProbeFrame frame = token.context;
                if (frame != null) {
                    frame.setActive(trackedObject != null &&
                        trackedObject.getClass().getName() == "kotlin.coroutines.intrinsics.CoroutineSingletons");
                }
            }
        }
    }

    /**
     * Always pushes exactly one token, which is null when tracking is off, the object is null, no
     * frame is attached or the frame is a root. A missing frame sets pendingRoot. recordElapsed
     * runs before the entry is reported so that the suspension interval closes when the
     * continuation resumes; markEntered passes true only the first time the frame is entered.
     */
    public void enterFrame(Class<?> trackedClass, Object trackedObject) {
        ThreadState state = threadState.get();
        InvocationToken token = null;
        if (isTrackingActive() && trackedObject != null) {
            ProbeFrame frame = frameOf(trackedObject);
            if (frame != null) {
                if (!frame.isRoot()) {
                    frame.recordElapsed(state.threadId);
                    long id = frame.getMethodId();
                    int flags = frame.getFlags();
                    state.threadManager.enterSpecialMethod(id, flags, frame.markEntered(), true);
                    token = new InvocationToken(id, frame);
                }
            } else {
                pendingRoot = true;
            }
        }
        state.pushToken(token);
    }

    private static ProbeFrame frameOf(Object trackedObject) {
        ProbeFrame frame;
        if (trackedObject instanceof ZendeNoCacheHolder) {
            frame = (ProbeFrame) ((ZendeNoCacheHolder)trackedObject).__ejt_transient_cache();
        } else {
            frame = frameCache.get(trackedObject);
        }
        return frame;
    }

    public void incrementDepth(Class<?> trackedClass, Object trackedObject) {
        threadState.get().activeCalls++;
    }

    /**
     * The counter never goes below zero, even if a decrement has no matching increment.
     */
    public void decrementDepth(Class<?> trackedClass) {
        ThreadState state = threadState.get();
        int calls = state.activeCalls;
        if (calls > 0) {
            --state.activeCalls;
        }
    }

    /**
     * Per-class storage for the field offset of the gun's continuation field; MIN_OFFSET means
     * unresolved and MAX_OFFSET means the field could not be used.
     */
    public interface KtorOffsetHolder {
        int MIN_OFFSET = 0x80000000;
        int MAX_OFFSET = 0x7fffffff;

        int getKtorFunctionGunContinuationOffset();

        void setKtorFunctionGunContinuationOffset(int offset);
    }

    /**
     * Base frame holding a call-site id, a line and whether that line counts as an offset, plus a
     * lazily resolved method id and a first-entry flag.
     */
    abstract static class ProbeFrame {
        final int callSite;
        private final int stringOffset;
        protected final boolean hasOffset;
        private long cachedMethodId;
        private boolean entered;

        public ProbeFrame(int callSite, int line, boolean hasOffset) {
            this.callSite = callSite;
            this.stringOffset = line;
            this.hasOffset = hasOffset;
        }

        public abstract void setActive(boolean state);
        public abstract void recordElapsed(long threadId);

        /**
         * Resolves the id once and caches it; a resolved id of 0 is indistinguishable from "not
         * yet resolved", so it is looked up again on each call. Without an offset, the line is
         * passed as 0.
         */
        public long getMethodId() {
            long localCached = cachedMethodId;
            if (localCached == 0L) {
                String line =
                    CallSite.getLocalString(callSite, hasOffset ? stringOffset : 0L, 0);
                cachedMethodId =
                    localCached = ProbeHandler.getLocalCallSiteMethodId(callSite, line, 7);
            }
            return localCached;
        }

        public boolean markEntered() {
            boolean e = !entered;
            entered = true;
            return e;
        }

        public abstract int getFlags();

        /** true for root frames */
        public boolean isRoot() {
            return false;
        }
    }

    /**
     * Flag values used for frames that report by method id; DelegatingFrame uses 8 and 10 instead.
     */
    private static int methodFlagsFor(boolean offset) {
        return offset ? 7 : 9;
    }

    /**
     * Measures the time from a suspension (setActive(true)) to the next entry into the same
     * continuation.
     */
    private static final class SuspendedFrame extends ProbeFrame {
        private long startTime;

        /** Cached method id used when the suspended time is not recorded by call site. */
        private long suspendedMethodId = 0L;

        public SuspendedFrame(int type, int callSite, boolean line) {
            super(type, callSite, line);
        }

        @Override
        public int getFlags() {
            return methodFlagsFor(hasOffset);
        }

        @Override
        public void recordElapsed(long threadId) {
            long suspendTime = startTime;
            if (suspendTime != 0) {
                // Clamp to the last reset
                if (suspendTime - startNanos < 0) {
                    suspendTime = startNanos;
                }
                long nanos = (System.nanoTime() - suspendTime) / 1000;
                int site = callSite;
                if (site < Short.MAX_VALUE && TRACK_LINE_NUMBERS) {
                    ProbeHandler.recordTrackingSuspendedTime(
                        0L, (short)site, nanos, threadId);
                } else {
                    long method = suspendedMethodId;
                    if (method == 0L) {
                        method = ProbeHandler.getTrackingSuspendedMethodId(CallSite
                            .getLocalString(site, 0L, 0));
                        suspendedMethodId = method;
                    }
                    ProbeHandler.recordTrackingSuspendedTime(method, (short)0, nanos, threadId);
                }
                startTime = 0;
            }
        }

        @Override
        public void setActive(boolean state) {
            if (state) {
                startTime = System.nanoTime();
            } else {
                startTime = 0;
            }
        }
    }

    /**
     * A root frame, so enterFrame reports nothing for it and it keeps no timing.
     */
    private static final class CompletedFrame extends ProbeFrame {

        public CompletedFrame(int line) {
            super(0, line, false);
        }

        @Override
        public int getFlags() {
            return methodFlagsFor(true);
        }

        @Override
        public void recordElapsed(long threadId) {
        }

        @Override
        public void setActive(boolean state) {
            // Ignored
        }

        @Override
        public boolean isRoot() {
            return true;
        }
    }

    /**
     * A non-root frame that enterFrame reports on entry, with call site 0 and no suspension
     * timing.
     */
    private static final class PlainFrame extends ProbeFrame {
        public PlainFrame(int line, boolean offset) {
            super(0, line, offset);
        }

        @Override
        public int getFlags() {
            return methodFlagsFor(hasOffset);
        }

        @Override
        public void recordElapsed(long threadId) {
        }

        @Override
        public void setActive(boolean state) {
            // Ignored
        }
    }

    /**
     * Frame for a continuation resumed from another frame; timing is forwarded to the frame it
     * wraps.
     */
    private static final class DelegatingFrame extends ProbeFrame {
        private final ProbeFrame inner;

        public int getFlags() {
            return hasOffset ? 8 : 10;
        }

        public DelegatingFrame(int type, int callSite, boolean line, ProbeFrame delegate) {
            super(type, callSite, line);
            // Unwraps one level; since inner is only ever set here, it is never itself a
            // DelegatingFrame, so chains stay one level deep and timing reaches the original
            // non-delegating frame.
            this.inner = delegate instanceof DelegatingFrame ? ((DelegatingFrame)delegate).inner : delegate;
        }

        @Override
        public void setActive(boolean state) {
            inner.setActive(state);
        }

        @Override
        public void recordElapsed(long threadId) {
            inner.recordElapsed(threadId);
        }
    }
}

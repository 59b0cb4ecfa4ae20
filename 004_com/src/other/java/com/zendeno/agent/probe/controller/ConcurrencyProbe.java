/*
 * Wraps tasks at the points where work is handed to another thread: executor submit, invokeAll,
 * invokeAny and schedule, the Vert.x task queue and timers, AWT InvocationEvent, and the SWT
 * Display exec methods. getInterceptionMethods declares these hooks. At submission time a hook
 * wraps the task, or its collection or handler, in a tracking object that carries a call-site id
 * from ProbeHandler. At run time, enterInterception, restorePending and finishVertx push a token
 * on a per-thread ThreadState stack, and endCurrent or abortHook pops it. A per-thread nesting
 * counter lets only the outermost of nested hooks wrap anything. Which kinds are active is kept in
 * the static enabledKinds array, which applyTracking rewrites under a lock on that array and
 * forwards to the RMI, HTTP, remote EJB, thread-start and coroutine probes.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.CallableTracking;
import com.zendeno.agent.callee.RunnableTracking;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.apache5.RmiProbe;
import com.zendeno.agent.probe.apache5.http.HttpRequestProbe;
import com.zendeno.agent.probe.servlet.ServletProbe2;
import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.probe.codegen.ConfigMode;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Framework;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.lib.primitives.RequestTracker;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Wraps tasks that are handed to executors, AWT, SWT and Vert.x so that they can be tracked
 * across threads.
 */
public class ConcurrencyProbe extends AbstractProbe {
   /**
    * Internal class name in slash form, used below as the target of the "handle" interception.
    */
   public static final String VERTX_HANDLER_CLASS = "com/zendeno/agent/callee/VertxHandler";

   /**
    * Set by create. resetFallback and writeState dereference it without a null check, so create
    * must have run before they are called.
    */
   private static volatile ConcurrencyProbe INSTANCE;

   private static final String SUBMIT_METHOD = "submit";
   private static final String INVOKE_ALL_METHOD = "invokeAll";
   private static final String INVOKE_ANY_METHOD = "invokeAny";
   private static final String SCHEDULE_METHOD = "schedule";

   /**
    * Kind ids index both enabledKinds and recordedKinds, so every id must stay below KIND_COUNT;
    * applyTracking ignores ids outside 0 to 8.
    */
   public static final int KIND_NONE = 0;
   public static final int KIND_THREAD_START = 1;
   public static final int KIND_THREAD_START_ALIAS = KIND_THREAD_START;
   public static final int KIND_EXECUTORS = 2;
   public static final int KIND_AWT = 3;
   public static final int KIND_SWT = 4;
   public static final int KIND_RMI = 5;
   public static final int KIND_REMOTE_EJB = 6;
   public static final int KIND_HTTP = 7;
   public static final int KIND_KOTLIN_COROUTINES = 8;
   public static final int KIND_COUNT = 9;

   // call site ids of AWT invocation events that have not been dispatched yet
   private static final Map<Object, Integer> pendingTokens = new CacheMapBuilder().weakKeys().makeMap();

   // is tracking turned on for a particular kind?
   private static final boolean[] enabledKinds = new boolean[KIND_COUNT];
   /**
    * Set to true by every applyTracking call, including the one that disables everything. Once
    * true, setConfiguration with keepConfigIfExists no longer applies a TrackingConfig.
    */
   private boolean configured = false;
   /**
    * Passed as the stack flag to callSiteId for single callables, runnable submits and handlers.
    * It is not used for invokeAll/invokeAny collections or for SWT.
    */
   private boolean captureStacks = false;
   /**
    * A kind is marked here whenever its submit hook runs while recording, even if the kind is
    * disabled. The same array is shared with the coroutine tracker and the sub-probes.
    */
   private static final boolean[] recordedKinds = new boolean[KIND_COUNT];

   /**
    * Sub-probes that only receive their enable flag from applyTracking.
    */
   private final RmiProbe rmiProbe;
   private final WebServiceProbe httpClientProbe;
   private final HttpRequestProbe httpServerProbe;
   private final ServletProbe2 httpSessionProbe;
   private final RemoteEjbProbe remoteEjbProbe;
   private final ThreadStartProbe threadStartProbe;
   private final CoroutineProbe tracker;

   /**
    * Set when callSiteId returns 0 in wrapCallable, wrapHandlerCall or wrapRunnable. It is cleared
    * by resetFallback and reported by writeState.
    */
   private boolean fallbackUsed;

   public static void resetFallback() {
      ConcurrencyProbe probe = INSTANCE;
      probe.fallbackUsed = false;
      // Resetting also clears the coroutine tracker's own state.
      probe.tracker.resetState();
   }

   /**
    * Writes each set index as true followed by the index, then a closing false. For example,
    * {false, false, true} gives true, 2, false.
    */
   protected static void writeFlags(DataOutput dataOutput, boolean[] flags) throws IOException {
      for (int i = 0; i < flags.length; i++) {
         if (flags[i]) {
            dataOutput.writeBoolean(true);
            dataOutput.writeInt(i);
         }
      }
      dataOutput.writeBoolean(false);
   }

   /**
    * One instance per thread, reached through the ThreadLocal below, so its fields are read and
    * written without locking.
    */
   static class ThreadState {
      public int activeCalls;
      public int savedCalls;

      /**
       * Stack of interception tokens. A null is pushed when nothing was entered, so every pop
       * still matches its push.
       */
      ArrayList<InvocationToken> tokens;
      /**
       * Counts the nested hooks currently active on this thread; enterDepth and exitDepth keep it
       * balanced.
       */
      int nestingLevel;

      Object savedContext;

      /**
       * Holds nestingLevel values saved by saveAndReset until restoreDepth takes them back.
       */
      RequestTracker savedStack;

      ZendeNoThreadManager threadManager;
      long threadId;

      ThreadState() {
         threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
         threadId = threadManager.threadId;
         tokens = new ArrayList<InvocationToken>(2);
         savedStack = new RequestTracker(5);
      }

      public void pushToken(InvocationToken token) {
         tokens.add(token);
      }

      /**
       * Returns null both for an empty stack and for a null that was pushed.
       */
      public InvocationToken popToken() {
         int size = tokens.size();
         if (size == 0) {
            return null;
         }
         return tokens.remove(size - 1);
      }

      /**
       * Always increments the level, and returns true only when it was 0. For example, an outer
       * submit goes from 0 to 1 and wraps; a nested submit goes from 1 to 2 and does not.
       */
      public boolean enterDepth() {
         return nestingLevel++ == 0;
      }

      /**
       * Clamped at zero, so an extra leave cannot drive the level negative.
       */
      public void exitDepth() {
         if (nestingLevel > 0) {
            --nestingLevel;
         }
      }

      /**
       * Saves the current level and starts from 0, so tasks run inside this region can wrap their
       * own submissions. restoreDepth undoes this; with nothing saved, the level is left as it is.
       */
      public void saveAndReset() {
         savedStack.push(nestingLevel);
         nestingLevel = 0;
      }

      public void restoreDepth() {
         if (savedStack.size() > 0) {
            nestingLevel = savedStack.pop();
         }
      }
   }

   /**
    * Holds the call id returned by enterInterceptionMethod. This class only uses the one-argument
    * constructor, so context is null here.
    */
   static class InvocationToken {
      final long tokenId;
      final CoroutineProbe.ProbeFrame context;

      private InvocationToken(long id) {
         tokenId = id;
         context = null;
      }

      InvocationToken(long id, CoroutineProbe.ProbeFrame context) {
         tokenId = id;
         this.context = context;
      }
   }

   // per-thread nesting and interception state
   private final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
      protected ThreadState createThreadState() {
         return new ThreadState();
      }

      @Override
      protected ThreadState initialValue() {
         return createThreadState();
      }
   };

   private ConcurrencyProbe(
      RmiProbe rmiProbe,
      WebServiceProbe httpClientProbe,
      HttpRequestProbe httpServerProbe,
      ServletProbe2 httpSessionProbe,
      RemoteEjbProbe remoteEjbProbe,
      ThreadStartProbe threadStartProbe
   ) {
      super(true);
      this.rmiProbe = rmiProbe;
      this.httpClientProbe = httpClientProbe;
      this.httpServerProbe = httpServerProbe;
      this.httpSessionProbe = httpSessionProbe;
      this.remoteEjbProbe = remoteEjbProbe;
      this.threadStartProbe = threadStartProbe;
      // The coroutine tracker shares this probe's per-thread state and recordedKinds array.
      tracker = new CoroutineProbe(threadState, recordedKinds);
   }

   /**
    * Each call replaces INSTANCE, so the static methods act on the most recently created probe.
    */
   public static ConcurrencyProbe create(
      RmiProbe rmiProbe,
      WebServiceProbe httpClientProbe,
      HttpRequestProbe httpServerProbe,
      ServletProbe2 httpSessionProbe,
      RemoteEjbProbe remoteEjbProbe,
      ThreadStartProbe threadStartProbe
   ) {
      INSTANCE = new ConcurrencyProbe(
         rmiProbe,
         httpClientProbe,
         httpServerProbe,
         httpSessionProbe,
         remoteEjbProbe,
         threadStartProbe
      );

      return INSTANCE;
   }

   public CoroutineProbe getTracker() {
      return tracker;
   }

   /**
    * Uses the current thread's id and passes the flags through, with false inserted as the second
    * flag. A result of 0 means no id was given, and callers then leave the task unwrapped.
    */
   static int callSiteId(boolean visible, boolean stack, boolean asyncStart, boolean stackLimits) {
      return ProbeHandler.getCallSiteId(ZendeNoThreadManager.getZendeNoThreadManager().threadId, visible, false, stack, asyncStart, stackLimits);
   }

   /**
    * Unlike recordAndCheck, this does not mark recordedKinds; it is used on the run side, while
    * recordAndCheck is used on the submit side.
    */
   private boolean isEnabled(int kind) {
      return InstrumentationCallee.isLocalTrackableRecording() && enabledKinds[kind];
   }

   /**
    * Marks the kind as seen only while recording; when not recording it returns false and records
    * nothing.
    */
   private boolean recordAndCheck(int kind) {
      if (InstrumentationCallee.isLocalTrackableRecording()) {
         recordedKinds[kind] = true;
         return enabledKinds[kind];
      }
      else {
         return false;
      }
   }

   /**
    * Pops whatever is on top of the stack, and calls exitInterceptionMethod only for a real token,
    * so pushed nulls are simply discarded.
    */
   private ThreadState exitTopInterception() {
      ThreadState threadState = this.threadState.get();
      InvocationToken token = threadState.popToken();
      if (token != null) {
         threadState.threadManager.exitInterceptionMethod(token.tokenId, null);
      }
      return threadState;
   }

   /**
    * Handles invokeAll and invokeAny collections. Every Callable gets the same call-site id, other
    * elements pass through, and a new list keeps the order. For example, [c1, r, c2] becomes
    * [T(c1), r, T(c2)].
    */
   public Object wrapExecutorCollection(Class c, Object instance, Collection result, Class originalClass) {
      ThreadState threadState = this.threadState.get();

      // The depth is incremented even on the early returns below, so leaveExecutorCall must follow
      // every call to keep the level balanced.
      if (!threadState.enterDepth()) {
         return result;
      }

      if (!recordAndCheck(KIND_EXECUTORS) || isExcluded(threadState, instance)) {
         return result;
      }
      // A null or empty collection is returned unchanged.
      if (result == null || result.isEmpty()) {
         return result;
      }
      int id = callSiteId(true, false, false, true);
      // Unlike the single-task paths, a missing id here does not set fallbackUsed.
      if (id == 0) {
         return result;
      }
      ArrayList<Object> ret = new ArrayList<Object>(result.size());
      for (Object obj : result) {
         if (obj instanceof Callable) {
            obj = new CallableTracking((Callable) obj, id, this, KIND_EXECUTORS);
         }
         ret.add(obj);
      }
      return ret;
   }

   private boolean isExcluded(ThreadState threadState, Object instance) {
      // not tracked inside Kotlin coroutine tracking and for Oracle UCP executors
      return threadState.activeCalls > 0 && enabledKinds[KIND_KOTLIN_COROUTINES] ||
         (instance != null && instance.getClass().getName().startsWith("oracle.ucp"));
   }

   public void leaveExecutorCall(Class c) {
      ThreadState threadState = this.threadState.get();
      threadState.exitDepth();
   }

   /**
    * Callables that are null or already wrapped are returned as they are, so a task is not wrapped
    * twice; a missing id sets fallbackUsed.
    */
   public Object wrapCallable(
      Class c,
      Object instance, 
      Object result,
      Class originalClass) {
      ThreadState threadState = this.threadState.get();

      if (!threadState.enterDepth()) {
         return result;
      }

      if (!recordAndCheck(KIND_EXECUTORS) || isExcluded(threadState, instance)) {
         return result;
      }
      if (result == null || result instanceof CallableTracking) {
         return result;
      }
      int id = callSiteId(true, captureStacks, false, true);
      if (id == 0) {
         fallbackUsed = true;
         return result;
      }
      return new CallableTracking((Callable) result, id, this, KIND_EXECUTORS);
   }

   public void leaveCallable(Class c) {
      ThreadState threadState = this.threadState.get();
      threadState.exitDepth();
   }

   public Object wrapRunnableSubmit(
      Class c,
      Object instance,
      Object result,
      Class originalClass) {
      // Passes the executor instance so the exclusions in isExcluded apply.
      return wrapRunnable(result, instance, KIND_EXECUTORS, captureStacks);
   }

   public void leaveRunnable(Class c) {
      ThreadState threadState = this.threadState.get();
      threadState.exitDepth();
   }

   /**
    * Runs when an AWT invocation event is created: it stores a call-site id keyed by the event
    * object, to be picked up when the event is dispatched.
    */
   public void rememberPending(Class c, Object instance) {
      if (!recordAndCheck(KIND_AWT)) {
         return;
      }
      int id = callSiteId(true, false, false, true);
      if (id == 0) {
         // the end will do nothing
         return;
      }
      // A second call for the same event overwrites the earlier id.
      pendingTokens.put(instance, Integer.valueOf(id));
   }

   /**
    * Runs at dispatch: it removes the stored id, so each id is used at most once. Unlike
    * enterInterception, it does not reset the depth.
    */
   public void restorePending(Class c, Object instance) {
      ThreadState threadState = this.threadState.get();

      InvocationToken token = null;
      if (instance != null && isEnabled(KIND_AWT)) {
         Integer id = pendingTokens.remove(instance);
         if (id != null) {
            int existingId = id.intValue();
            long callId = threadState.threadManager.enterInterceptionMethod(existingId, CallSite.getLocalString(existingId, 0, 0), KIND_AWT, false);
            token = new InvocationToken(callId);
         }
      }
      // The token is pushed even when null, so the later pop in exitTopInterception stays paired
      // with this push.
      threadState.pushToken(token);
   }

   /**
    * Balances the enterDepth made in wrapExecute.
    */
   public void leaveExecute(Class c) {
      ThreadState threadState = this.threadState.get();
      threadState.exitDepth();
   }

   public Object wrapExecute(
      Class c,
      Object instance,
      Object r,
      Class originalClass) {
      // For SWT no instance is passed, so the exclusion check never applies, and stacks are never
      // captured.
      return wrapRunnable(r, null, ConcurrencyProbe.KIND_SWT, false);
   }

   /**
    * Together with endAll, brackets a region in which this thread's nesting level starts at 0;
    * both act only while recording.
    */
   public void markDone(Class c, Object instance) {
      if (!InstrumentationCallee.isLocalTrackableRecording()) {
         return;
      }

      ThreadState threadState = this.threadState.get();

      threadState.saveAndReset();
   }

   public void endAll(Class c) {
      if (!InstrumentationCallee.isLocalTrackableRecording()) {
         return;
      }

      ThreadState threadState = this.threadState.get();
      threadState.restoreDepth();
   }

   /**
    * Has no depth check. A handler that already implements PayloadAccessor is treated as wrapped,
    * and the given wrapper decides what the wrapped form is.
    */
   public Object wrapHandlerCall(
      Class c,
      HandlerWrapper wrapper,
      Object instance,
      Object handler,
      Class originalClass) {
      if (!recordAndCheck(KIND_EXECUTORS)) {
         return handler;
      }
      if (handler == null || handler instanceof PayloadAccessor) {
         return handler;
      }

      int id = callSiteId(true, captureStacks, false, true);
      if (id == 0) {
         fallbackUsed = true;
         return handler;
      }
      return wrapper.wrapHandler(handler, id);
   }

   public void finishVertx(Class c, Object handler) {
      // The handler must be a PayloadAccessor; its __ejt_getType value is used as the call-site id
      // for the interception.
      PayloadAccessor accessor = (PayloadAccessor) handler;
      int id = accessor.__ejt_getType();
      enterInterception(id, KIND_EXECUTORS);
   }

   public void leaveVertx(Class c) {
      // Pops the token pushed by finishVertx and restores the depth that finishVertx saved.
      endCurrent();
   }

   private Object wrapRunnable(Object result, Object instance, int kind, boolean captureStacks) {
      ThreadState threadState = this.threadState.get();

      // Depth is checked first, so nested hooks return early without recording the kind.
      if (!threadState.enterDepth()) {
         return result;
      }

      if (!recordAndCheck(kind) || result == null || result instanceof RunnableTracking) {
         return result;
      }

      // The exclusions apply only to executor submissions, not to SWT.
      if (kind == KIND_EXECUTORS && isExcluded(threadState, instance)) {
         return result;
      }

      int id = callSiteId(true, captureStacks, false, true);
      if (id == 0) {
         fallbackUsed = true;
         return result;
      }

      return new RunnableTracking((Runnable) result, id, this, kind);
   }

   /**
    * Pushes a token, or null when the kind is disabled or the id is 0, then saves the depth so
    * submissions made by the task wrap at the outermost level. endCurrent reverses both steps.
    */
   public void enterInterception(int id, int kind) {
      ThreadState threadState = this.threadState.get();

      InvocationToken token = null;
      if (isEnabled(kind) && id != 0) {
         long callId = threadState.threadManager.enterInterceptionMethod(id, CallSite.getLocalString(id, 0, 0), KIND_AWT, false);
         token = new InvocationToken(callId);
      }
      threadState.pushToken(token);
      threadState.saveAndReset();
   }

   public void endCurrent() {
      ThreadState threadState = exitTopInterception();
      threadState.restoreDepth();
   }

   /**
    * Pops the token but does not restore the saved depth, unlike endCurrent.
    */
   public void abortHook(Class c) {
      exitTopInterception();
   }

   /**
    * Each entry names a target class, method and descriptor together with a handler name. Where
    * present, the enter parameter index selects the argument given to the hook, and
    * replaceParameter puts the hook's result back in its place.
    */
   public InterceptionMethod[] getInterceptionMethods() {
      // Bit flags for InterceptionDefinition; the Vert.x, CompletableFuture, AWT and SWT entries below use
      // their own values.
      int flags = 24848;

      ArrayList<InterceptionMethod> specs = new ArrayList<InterceptionMethod>();
      specs.add(
         new InterceptionDefinition("java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", flags)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "submit", "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", flags)
            .handler("executorCallable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "submit", "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", flags)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "submit", "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", flags)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      // All four invokeAll and invokeAny descriptors go to the same collection handler, with the
      // task collection at parameter 0.
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAll", "(Ljava/util/Collection;)Ljava/util/List;", flags)
            .handler("invokeMany")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAll", "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", flags)
            .handler("invokeMany")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAny", "(Ljava/util/Collection;)Ljava/util/List;", flags)
            .handler("invokeMany")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAny", "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", flags)
            .handler("invokeMany")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "schedule", "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", flags)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "schedule", "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", flags)
            .handler("executorCallable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", flags)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", flags)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("io/vertx/core/impl/TaskQueue", "execute", "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V", 24832)
            .handler("executorRunnable")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      // Two descriptors cover both context parameter types of scheduleTimeout; the handler is
      // parameter 1, and these entries apply only to Vert.x.
      specs.add(
         new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout", "(Lio/vertx/core/impl/ContextImpl;Lio/vertx/core/Handler;JZ)J", 14592)
            .handler("vertxSchedule")
            .setEnterParameterIndices(new int[]{1})
            .replaceParameter(1)
            .onlyFor(Framework.VERTX)
      );
      specs.add(
         new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout", "(Lio/vertx/core/impl/ContextInternal;Lio/vertx/core/Handler;JZ)J", 14592)
            .handler("vertxSchedule")
            .setEnterParameterIndices(new int[]{1})
            .replaceParameter(1)
            .onlyFor(Framework.VERTX)
      );
      specs.add(
         new InterceptionDefinition(VERTX_HANDLER_CLASS, "handle", "(Ljava/lang/Object;)V", 24832)
            .handler("vertxHandle")
      );
      specs.add(
         new InterceptionDefinition("java/util/concurrent/CompletableFuture$", "run", "()V", 1073766400)
            .handler("completableRun")
      );
      // The constructor hook takes no parameter replacement, and the dispatch hook below pairs
      // with it.
      specs.add(
         new InterceptionDefinition("java/awt/event/InvocationEvent", "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V", 70656)
            .handler("initInvocationEvent")
      );
      specs.add(
         new InterceptionDefinition("java/awt/event/InvocationEvent", "dispatch", "()V", 16384)
            .handler("dispatchInvocationEvent")
      );
      specs.add(
         new InterceptionDefinition("org/eclipse/swt/widgets/Display", "asyncExec", "(Ljava/lang/Runnable;)V", 16384)
            .handler("displayExec")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      specs.add(
         new InterceptionDefinition("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V", 16384)
            .handler("displayExec")
            .setEnterParameterIndices(new int[]{0})
            .replaceParameter(0)
      );
      // In timerExec the Runnable is the second parameter, hence index 1.
      specs.add(
         new InterceptionDefinition("org/eclipse/swt/widgets/Display", "timerExec", "(ILjava/lang/Runnable;)V", 16384)
            .handler("displayExec")
            .setEnterParameterIndices(new int[]{1})
            .replaceParameter(1)
      );
      return specs.toArray(new InterceptionMethod[specs.size()]);
   }

   /**
    * Maps each enabled option to its kind id and keeps the current coroutine filter and
    * captureStacks values. For example, executors plus AWT gives [2, 3].
    */
   public static void configureFromOptions(TrackingOptions options) {
      ConcurrencyProbe probe = INSTANCE;
      if (options == null || probe == null) {
         return;
      }

      List<Integer> ids = new ArrayList<Integer>();
      if (options.isThreadStart()) {
         ids.add(KIND_THREAD_START);
      }
      if (options.isExecutors()) {
         ids.add(KIND_EXECUTORS);
      }
      if (options.isAwt()) {
         ids.add(KIND_AWT);
      }
      if (options.isSwt()) {
         ids.add(KIND_SWT);
      }
      if (options.isRmi()) {
         ids.add(KIND_RMI);
      }
      if (options.isRemoteEjb()) {
         ids.add(KIND_REMOTE_EJB);
      }
      if (options.isHttp()) {
         ids.add(KIND_HTTP);
      }
      if (options.isKotlinCoroutines()) {
         ids.add(KIND_KOTLIN_COROUTINES);
      }

      probe.applyTracking(ids, true, probe.tracker.initialized, probe.captureStacks);
   }

   public static void applyKinds(List<Integer> kindIds) {
      ConcurrencyProbe probe = INSTANCE;
      if (kindIds == null || probe == null) {
         return;
      }
      probe.applyTracking(kindIds, true, probe.tracker.initialized, probe.captureStacks);
   }

   /**
    * The flags land in tracker.initialized and captureStacks respectively.
    */
   public static void applyKindsWithFlags(List<Integer> kindIds, boolean kotlinFiltered, boolean executorFiltered) {
      ConcurrencyProbe probe = INSTANCE;
      if (kindIds == null || probe == null) {
         return;
      }
      probe.applyTracking(kindIds, true, kotlinFiltered, executorFiltered);
   }

   /**
    * DISABLED clears every kind with configured false, which bypasses the enabled check in
    * applyTracking. Otherwise a TrackingConfig is applied unless keepConfigIfExists is set and a
    * configuration was already applied; the nested lock is reentrant.
    */
   @Override
   public void setConfiguration(
      ProbeConfig configObject,
      ConfigMode configMode,
      boolean keepConfigIfExists
   ) {
      super.setConfiguration(configObject, configMode, keepConfigIfExists);
      synchronized (enabledKinds) {
         if (configMode == ConfigMode.DISABLED) {
            applyTracking(Collections.<Integer>emptyList(), false, false, false);
         } else {
            if (!keepConfigIfExists || !configured) {
               if (configObject instanceof TrackingConfig) {
                  TrackingConfig trackingConfig = (TrackingConfig) configObject;
                  applyKindsWithFlags(
                     trackingConfig.getKindIds(),
                     trackingConfig.isKotlinFiltered(),
                     trackingConfig.isExecutorFiltered()
                  );
               }
            }
         }
      }
   }

   /**
    * With configured true on a probe that is not enabled, nothing changes. Otherwise all kinds are
    * cleared first and only the listed ones are set; duplicates are harmless and out-of-range ids
    * are skipped, so [2, 9, -1] enables only executors.
    */
   private void applyTracking(List<Integer> kindIds, boolean configured, boolean kotlinFiltered, boolean captureStacks) {
      synchronized (enabledKinds) {
         if (configured && !enabled) {
            return;
         }
         this.configured = true;
         Arrays.fill(enabledKinds, false);
         for (Integer i : kindIds) {
            if (0 <= i && i < enabledKinds.length) {
               enabledKinds[i] = true;
            }
         }
         // Each sub-probe gets its own kind's flag and the shared recordedKinds; the HTTP flag
         // goes to the server, client and session probes.
         rmiProbe.tracking(enabledKinds[KIND_RMI], recordedKinds, KIND_RMI);

         httpServerProbe.tracking(enabledKinds[KIND_HTTP], recordedKinds, KIND_HTTP);
         httpClientProbe.tracking(enabledKinds[KIND_HTTP], recordedKinds, KIND_HTTP);
         httpSessionProbe.tracking(enabledKinds[KIND_HTTP], recordedKinds, KIND_HTTP);

         remoteEjbProbe.tracking(enabledKinds[KIND_REMOTE_EJB], recordedKinds, KIND_REMOTE_EJB);

         threadStartProbe.tracking(enabledKinds[KIND_THREAD_START], recordedKinds, KIND_THREAD_START);

         tracker.tracking(enabledKinds[KIND_KOTLIN_COROUTINES], recordedKinds, KIND_KOTLIN_COROUTINES);
         tracker.initialized = kotlinFiltered;

         this.captureStacks = captureStacks;
      }
   }

   /**
    * The output order is: enabled flags, recorded flags, then five booleans: coroutine filter,
    * pendingResume, captureStacks, fallbackUsed, and pendingRoot.
    */
   public static void writeState(DataOutput dataOutput, boolean fullState) throws IOException {
      writeFlags(dataOutput, enabledKinds);
      writeFlags(dataOutput, recordedKinds);

      dataOutput.writeBoolean(INSTANCE.tracker.initialized);
      boolean pendingResume = INSTANCE.tracker.pendingResume;
      dataOutput.writeBoolean(pendingResume);
      dataOutput.writeBoolean(INSTANCE.captureStacks);
      dataOutput.writeBoolean(INSTANCE.fallbackUsed);
      // pendingRoot is reported as false whenever pendingResume is set.
      dataOutput.writeBoolean(!pendingResume && INSTANCE.tracker.pendingRoot);
   }
}

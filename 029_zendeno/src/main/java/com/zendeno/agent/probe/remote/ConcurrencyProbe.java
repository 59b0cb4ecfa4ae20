package com.zendeno.agent.probe.remote;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.callee.CallableTracking;
import com.zendeno.agent.callee.RunnableTracking;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.http.HttpRequestProbe;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.LoaderContextType;
import com.zendeno.agent.util.reflect.ReflectionHelper;
import com.zendeno.api.agent.TrackingOptions;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Tracks tasks that are handed to executors, AWT, SWT, Vert.x and similar dispatch points and
 * switches the tracking of the remote call and thread probes on and off by category.
 */
public class ConcurrencyProbe extends AbstractProbe {
    /**
     * Slash-separated internal class name, used as the target class of the handle interception
     * that routes to the vertxHandle callee.
     */
    public static final String VERTX_HANDLER_CLASS = "com/zendeno/agent/callee/VertxHandler";
    /**
     * The current instance, used from the static entry points.
     */
    private static volatile ConcurrencyProbe INSTANCE;

    /**
     * Method names shared by several interception definitions, each registered once per descriptor
     * overload.
     */
    private static final String SUBMIT_METHOD = "submit";
    private static final String INVOKE_ALL_METHOD = "invokeAll";
    private static final String INVOKE_ANY_METHOD = "invokeAny";
    private static final String SCHEDULE_METHOD = "schedule";

    // Tracking categories
    public static final int NONE = 0;
    /**
     * The category constants are indexes into enabledCategories and usedCategories, so each must
     * stay below CATEGORY_COUNT; PLATFORM_THREAD and PLATFORM_THREAD_ID both name index 1, and
     * writeCategories writes these same numbers to the output.
     */
    public static final int PLATFORM_THREAD = 1;
    public static final int PLATFORM_THREAD_ID = 1;
    public static final int EXECUTOR = 2;
    public static final int AWT = 3;
    public static final int SWT = 4;
    public static final int RMI = 5;
    public static final int REMOTE_EJB = 6;
    public static final int HTTP = 7;
    public static final int KOTLIN_COROUTINES = 8;
    public static final int VIRTUAL_THREAD = 9;
    public static final int GRPC = 10;

    /**
     * The number of tracking categories.
     */
    public static final int CATEGORY_COUNT = 11;
    /**
     * Read once at class initialisation with Boolean.getBoolean, so it is true only when the
     * property is set to the text "true", ignoring case; updateCategories consults it when
     * deciding virtualThreadPerTask.
     */
    private static final boolean UNCONDITIONAL_THREAD_PER_TASK_TRACKING = Boolean.getBoolean("zendeno.unconditionalThreadPerTaskTracking");

    /**
     * Call site ids recorded for objects whose execution is resumed later.
     */
    private static final Map<Object, Integer> pendingSubmissions = new CacheMapBuilder().weakKeys().makeMap();

    /**
     * Static and indexed by category; the array object also serves as the lock for
     * updateCategories and setConfiguration, while the per-task paths read it without locking.
     */
    private static final boolean[] enabledCategories = new boolean[CATEGORY_COUNT];
    /**
     * Set once categories have been applied while the probe is enabled.
     */
    private boolean configured = false;
    /**
     * Passed as the includePackage flag of nextCallSiteId by the runnable wrappers; it changes
     * only inside updateCategories.
     */
    private boolean recordStacks = false;

    /**
     * Collaborating probes whose tracking is switched by updateCategories; each one receives its
     * own category index and the shared usedCategories array.
     */
    private final AbstractProbe rmiProbe;
    private final GrpcProbe grpcProbe;
    private final HttpRequestProbe httpProbe;
    private final AbstractProbe httpClientProbe;
    private final AbstractProbe httpServerProbe;
    private final RemoteTrackingProbe remoteEjbProbe;
    private final ThreadProbe platformThreadProbe;
    private final AbstractProbe virtualThreadProbe;
    private final CoroutineTracker coroutineTracker;


    /**
     * Categories for which tracking was requested while recording.
     */
    private static final boolean[] usedCategories = new boolean[CATEGORY_COUNT];

    /**
     * Indicates if any callables or runnables could not be recorded.
     */
    private boolean unrecordedTasks;

    /**
     * When true, the IfAllowed wrap variants leave their tasks unwrapped; it is recomputed on each
     * updateCategories.
     */
    private boolean virtualThreadPerTask;

    /**
     * Per-thread tracking state.
     */
    private final ThreadLocal<ThreadState> threadState;

    /**
     * Resets variables that keep track of used sites.
     */
    public static void resetRecording() {
        // Clears only the unrecorded-task flag and the coroutine tracker state; usedCategories
        // keeps its entries. It reads INSTANCE without a null check, so install must have run.
        ConcurrencyProbe p = INSTANCE;
        p.unrecordedTasks = false;
        p.coroutineTracker.reset();
    }

    public static ConcurrencyProbe install(final AbstractProbe rmiProbe,
                                           GrpcProbe grpcProbe, AbstractProbe httpClientProbe,
                                           HttpRequestProbe httpProbe, AbstractProbe httpServerProbe,
                                           RemoteTrackingProbe remoteEjbProbe, ThreadProbe threadProbe,
                                           AbstractProbe virtualThreadProbe) {
        // Replaces any earlier instance, so the static entry points act on the probe built by the
        // latest install.
        INSTANCE = new ConcurrencyProbe(rmiProbe, grpcProbe, httpClientProbe, httpProbe, httpServerProbe, remoteEjbProbe, threadProbe, virtualThreadProbe);
        return INSTANCE;
    }

    private ConcurrencyProbe(final AbstractProbe rmiProbe, GrpcProbe grpcProbe, AbstractProbe httpClientProbe,
                             HttpRequestProbe httpProbe, AbstractProbe httpServerProbe, RemoteTrackingProbe remoteEjbProbe,
                             ThreadProbe threadProbe, AbstractProbe virtualThreadProbe) {
        super(true);
        this.rmiProbe = rmiProbe;
        this.grpcProbe = grpcProbe;
        this.httpClientProbe = httpClientProbe;
        this.httpProbe = httpProbe;
        this.httpServerProbe = httpServerProbe;
        this.remoteEjbProbe = remoteEjbProbe;
        this.platformThreadProbe = threadProbe;
        this.virtualThreadProbe = virtualThreadProbe;

        // The factory gives each thread its own ThreadState; the coroutine tracker shares this
        // thread-local and the static usedCategories array rather than keeping its own copies.
        threadState = ThreadSupportProvider.getSupport().createThreadLocal(ThreadState::new);
        coroutineTracker = new CoroutineTracker(threadState, usedCategories);
    }

    public CoroutineTracker getTrackingState() {
        return coroutineTracker;
    }

    /**
     * Asks native code for a call site id for the calling thread, passing the thread manager
     * pointer and a fixed false as the third flag; callers treat a returned 0 as no id and leave
     * the task unwrapped.
     */
    static int nextCallSiteId(boolean isChild, boolean includePackage, boolean loose, boolean human) {
        return ProbeHandler.Native.getCallSiteId(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, isChild, false, includePackage, loose, human);
    }

    /**
     * Unlike markCategoryUsed, this only reads the flag and records nothing; outside local
     * recording it is always false.
     */
    private boolean isCategoryEnabled(int category) {
        return InstrumentationCallee.isLocalTrackableRecording() && enabledCategories[category];
    }

    /**
     * Records the request in usedCategories even when the category is off, so writeState can
     * report categories that were asked for but disabled. It returns the enabled flag, or false
     * with nothing recorded when local recording is off.
     */
    private boolean markCategoryUsed(int category) {
        if (InstrumentationCallee.isLocalTrackableRecording()) {
            usedCategories[category] = true;
            return enabledCategories[category];
        }
        return false;
    }

    /**
     * Null frames, pushed when tracking was off, are popped but produce no exit call, which keeps
     * pushes and pops balanced. The token handed back is the one enterInterceptionMethod returned.
     * The state is returned so callers can chain restoreDepth.
     */
    private ThreadState popInterception() {
        ThreadState state = threadState.get();
        TrackingFrame tf = state.popFrame();
        if (tf != null) {
            state.manager.exitInterceptionMethod(tf.token, null);
        }
        return state;
    }

    /**
     * Entry for invokeAll and invokeAny; the caller replaces the submitted collection with the
     * returned one, which is either the original or a new list.
     */
    public Object wrapCallables(Object executor, Collection originalTasks) {
        return doWrapCallables(executor, originalTasks, false);
    }

    /**
     * enterDepth raises the depth on every call, even when nothing is wrapped, so the matching
     * exit method must always follow. Short-circuiting means a nested call (depth already above 0)
     * neither marks the category used nor wraps. For example, an invokeAll that internally calls
     * submit on the same thread wraps at depth 0→1, and the inner submit sees depth 1 and passes
     * through.
     */
    private Collection doWrapCallables(Object executor, Collection originalTasks, boolean skipOnVirtualThread) {
        ThreadState state = threadState.get();
        if (state.enterDepth() && markCategoryUsed(EXECUTOR) && !isExcluded(state, executor)) {
            // A null or empty collection is returned untouched, and so is any collection when the
            // IfAllowed path runs with virtualThreadPerTask set.
            if (originalTasks != null && !originalTasks.isEmpty()
                    && (!skipOnVirtualThread || !virtualThreadPerTask)) {
                // One id is shared by every Callable in the collection; with id 0 the original
                // collection is returned.
                int callSiteId = nextCallSiteId(true, false, false, true);
                if (callSiteId != 0) {
                    // We need to collect callables in a new list in order not to modify the original collection
                    List tasks = new ArrayList(originalTasks.size());
                    // Non-Callable elements are copied as they are, so the new list keeps the
                    // original size and order.
                    for (Object task : originalTasks) {
                        if (task instanceof Callable) {
                            tasks.add(new CallableTracking((Callable) task, callSiteId, this, EXECUTOR));
                        } else {
                            tasks.add(task);
                        }
                    }
                    return tasks;
                }
            }
        }
        return originalTasks;
    }

    private boolean isExcluded(ThreadState state, Object executor) {
        // No tracking inside intercepted methods while coroutine tracking is on, and none for Oracle UCP executors
        return (state.interceptDepth > 0 && enabledCategories[KOTLIN_COROUTINES])
                || (executor != null && executor.getClass().getName().startsWith("oracle.ucp"));
    }

    /**
     * Every exit method that calls leaveDepth undoes one enterDepth from a wrap call; leaveDepth
     * stops at zero, so a surplus exit leaves the depth at 0.
     */
    public void exitExecutorTask() {
        threadState.get().leaveDepth();
    }

    /**
     * Same as wrapCallables except that nothing is wrapped while virtualThreadPerTask is set.
     */
    public Object wrapCallablesIfAllowed(Object executor, Collection originalTasks) {
        return doWrapCallables(executor, originalTasks, true);
    }

    /**
     * Same body as exitExecutorTask; it pairs with the fork-join submission hooks.
     */
    public void exitForkJoinTask() {
        threadState.get().leaveDepth();
    }

    /**
     * Runnable entry; it goes through the same depth counting as the callable path.
     */
    public Object wrapRunnable(Object executor, Object runnable) {
        return doWrapRunnable(executor, runnable, false);
    }

    /**
     * Objects that are already CallableTracking are returned as they are, so a task submitted
     * through two hooked layers is not wrapped twice. When no id is available, unrecordedTasks is
     * set so that writeState reports the loss.
     */
    private Object doWrapRunnable(Object executor, Object runnable, boolean skipOnVirtualThread) {
        ThreadState state = threadState.get();
        if (state.enterDepth() && markCategoryUsed(EXECUTOR)
                && !isExcluded(state, executor)) {
            if (runnable != null && !(runnable instanceof CallableTracking)
                    && (!skipOnVirtualThread || !virtualThreadPerTask)) {
                // recordStacks goes in as includePackage here, while the callable path always
                // passes false.
                int callSiteId = nextCallSiteId(true, recordStacks, false, true);
                if (callSiteId != 0) {
                    return new CallableTracking((Callable) runnable, callSiteId, this, EXECUTOR);
                } else {
                    unrecordedTasks = true;
                }
            }
        }
        return runnable;
    }

    /**
     * Same body as exitExecutorTask; it pairs with a wrapRunnable call.
     */
    public void exitFutureTask() {
        threadState.get().leaveDepth();
    }

    /**
     * Same as wrapRunnable except that nothing is wrapped while virtualThreadPerTask is set.
     */
    public Object wrapRunnableIfAllowed(Object executor, Object runnable) {
        return doWrapRunnable(executor, runnable, true);
    }

    /**
     * Same body as exitExecutorTask, for timer submissions.
     */
    public void exitTimerTask() {
        threadState.get().leaveDepth();
    }

    /**
     * Schedulers found in schedulerSet by identity are passed through without touching the depth,
     * so exitScheduledTask must apply the same test to stay balanced.
     */
    public Object wrapRunnableUnlessExcluded(Object scheduler, Object command) {
        if (!VirtualThreadSchedulers.schedulerSet.containsKey(scheduler)) {
            return wrapRunnable(scheduler, command);
        }
        return command;
    }

    /**
     * Mirrors the wrapRunnableUnlessExcluded test, so a scheduler that skipped wrapping also skips
     * leaveDepth.
     */
    public void exitScheduledTask(Object scheduler) {
        if (!VirtualThreadSchedulers.schedulerSet.containsKey(scheduler)) {
            exitFutureTask();
        }
    }

    /**
     * Wraps in RunnableTracking through wrapTask under the EXECUTOR category, using recordStacks
     * as the includePackage flag.
     */
    public Object wrapExecutorRunnable(Object executor, Object runnable) {
        return wrapTask(runnable, executor, EXECUTOR, recordStacks, false);
    }

    /**
     * Same body as exitExecutorTask; it pairs with wrapExecutorRunnable.
     */
    public void exitDispatchTask() {
        threadState.get().leaveDepth();
    }

    /**
     * Same as wrapExecutorRunnable except that nothing is wrapped while virtualThreadPerTask is
     * set.
     */
    public Object wrapExecutorRunnableIfAllowed(Object executor, Object runnable) {
        return wrapTask(runnable, executor, EXECUTOR, recordStacks, true);
    }

    /**
     * Same body as exitExecutorTask; it pairs with wrapExecutorRunnableIfAllowed.
     */
    public void exitAllowedDispatchTask() {
        threadState.get().leaveDepth();
    }

    /**
     * The test compares references. If the default scheduler could not be read, defaultScheduler
     * is null, so every non-null executor is still wrapped and only a null executor passes
     * through.
     */
    public Object wrapRunnableIfNotDefault(Object executor, Object runnable) {
        if (executor != VirtualThreadSchedulers.defaultScheduler) {
            return wrapTask(runnable, executor, EXECUTOR, recordStacks, false);
        }
        return runnable;
    }

    /**
     * Uses the same reference test as wrapRunnableIfNotDefault, so the depth is lowered only when
     * the wrap path raised it.
     */
    public void exitTaskUnlessDefault(Object scheduler) {
        if (scheduler != VirtualThreadSchedulers.defaultScheduler) {
            threadState.get().leaveDepth();
        }
    }

    /**
     * Same identity exclusion as wrapRunnableUnlessExcluded, but it wraps through
     * wrapExecutorRunnable.
     */
    public Object wrapExecutorRunnableUnlessExcluded(Object scheduler, Object runnable) {
        if (!VirtualThreadSchedulers.schedulerSet.containsKey(scheduler)) {
            return wrapExecutorRunnable(scheduler, runnable);
        }
        return runnable;
    }

    /**
     * Mirrors wrapExecutorRunnableUnlessExcluded so enter and exit stay paired for excluded
     * schedulers.
     */
    public void exitScheduledTaskIfNotExcluded(Object scheduler) {
        if (!VirtualThreadSchedulers.schedulerSet.containsKey(scheduler)) {
            exitDispatchTask();
        }
    }
    


    /**
     * Stores a call site id under the given object so that a later resumePendingSubmission on the
     * dispatching thread can reopen it. No depth counting happens here, and nothing is stored when
     * the id is 0.
     */
    public void recordPendingSubmission(Object futureObject) {
        if (markCategoryUsed(AWT)) {
            int callSiteId = nextCallSiteId(true, false, false, true);
            if (callSiteId != 0) {
                pendingSubmissions.put(futureObject, callSiteId);
            }
        }
    }

    /**
     * Removing the entry means each stored id is resumed at most once. A frame is pushed even when
     * nothing was found, so the following popAll pops this entry and not an older one.
     */
    public void resumePendingSubmission(Object futureObject) {
        ThreadState state = threadState.get();
        TrackingFrame tf = null;
        if (futureObject != null && isCategoryEnabled(AWT)) {
            Integer callSiteId = pendingSubmissions.remove(futureObject);
            if (callSiteId != null) {
                int id = callSiteId;
                long token = state.manager.enterInterceptionMethod(id, CallSite.getLocalString(id, 0, 0), AWT, false);
                tf = new TrackingFrame(token);
            }
        }
        state.pushFrame(tf);
    }

    /**
     * Pairs with resumePendingSubmission; the depth is not restored because
     * resumePendingSubmission did not save it.
     */
    public void popAll() {
        popInterception();
    }

    /**
     * SWT tasks carry no executor, so the EXECUTOR exclusion rules do not apply, and
     * includePackage is always false.
     */
    public Object wrapSwtTask(Object o) {
        return wrapTask(o, null, SWT, false, false);
    }

    /**
     * Same body as exitExecutorTask; it pairs with wrapSwtTask.
     */
    public void exitTask() {
        threadState.get().leaveDepth();
    }

    /**
     * Saves the current depth and resets it to 0, so submissions inside start again as outermost.
     * It does nothing outside local recording.
     */
    public void enterTrackingDepth() {
        if (InstrumentationCallee.isLocalTrackableRecording()) {
            threadState.get().saveAndReset();
        }
    }

    /**
     * If recording began after the matching enter, the depth stack may be empty; restoreDepth then
     * keeps the current depth.
     */
    public void leaveTrackingDepth() {
        if (InstrumentationCallee.isLocalTrackableRecording()) {
            threadState.get().restoreDepth();
        }
    }

    /**
     * Wrapping is delegated to the given TaskWrapper with a fresh id. No depth counting happens,
     * and AsyncPayloadHolder objects are never wrapped again. A zero id sets unrecordedTasks.
     */
    public Object wrapWithTrackingProbe(TaskWrapper trackingProbe, Object toWrap) {
        if (markCategoryUsed(EXECUTOR) && toWrap != null && !(toWrap instanceof AsyncPayloadHolder)) {
            int callSiteId = nextCallSiteId(true, recordStacks, false, true);
            if (callSiteId != 0) {
                return trackingProbe.wrap(toWrap, callSiteId);
            } else {
                unrecordedTasks = true;
            }
        }
        return toWrap;
    }

    /**
     * The argument must be an AsyncPayloadHolder; the type it stores serves as the method id for
     * enterInterceptedMethod.
     */
    public void enterAsyncPayload(Object asyncPayload) {
        enterInterceptedMethod(((AsyncPayloadHolder) asyncPayload).__ejt_getType(), EXECUTOR);
    }

    /**
     * Pairs with an enterInterceptedMethod call, popping its frame and restoring the saved depth.
     */
    public void exitVertxTask() {
        exitInterceptedTask();
    }

    /**
     * Like doWrapRunnable but produces RunnableTracking and skips tasks that are already
     * RunnableTracking. The executor exclusion is checked only for the EXECUTOR category.
     * callSiteType is both the category marked as used and the type stored in the wrapper.
     */
    private Object wrapTask(Object task, Object executor, int callSiteType, boolean includePackage, boolean skipOnVirtualThread) {
        ThreadState state = threadState.get();
        if (state.enterDepth() && markCategoryUsed(callSiteType) && task != null && !(task instanceof RunnableTracking)
                && (callSiteType != EXECUTOR || !isExcluded(state, executor))
                && (!skipOnVirtualThread || !virtualThreadPerTask)) {
            int callSiteId = nextCallSiteId(true, includePackage, false, true);
            if (callSiteId != 0) {
                return new RunnableTracking((Runnable) task, callSiteId, this, callSiteType);
            } else {
                unrecordedTasks = true;
            }
        }
        return task;
    }

    /**
     * A methodId of 0 or a disabled category yields a null frame. The depth is saved after the
     * push, so submissions made by the task body count as outermost; exitInterceptedTask undoes
     * both in reverse order.
     */
    public void enterInterceptedMethod(int methodId, int categoryId) {
        ThreadState state = threadState.get();
        TrackingFrame tf = null;
        if (isCategoryEnabled(categoryId) && methodId != 0) {
            long token = state.manager.enterInterceptionMethod(methodId, CallSite.getLocalString(methodId, 0L, 0), 3, false);
            tf = new TrackingFrame(token);
        }
        // We always need to push a frame so that exits have a corresponding entry.
        state.pushFrame(tf);
        state.saveAndReset();
    }

    /**
     * Pops the frame before restoring the depth, the reverse of enterInterceptedMethod's push then
     * save.
     */
    public void exitInterceptedTask() {
        popInterception().restoreDepth();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // The flag words are combined by bitwise OR: periodic is executable with bit 0x10 added,
        // and replaced is periodic with bit 0x80000 added; some definitions below use other
        // literal words instead.
        long executable = 34359763200L;
        long periodic = 0x10L | executable;
        long replaced = periodic | 0x80000L;
        // The argument and replaceArgument indexes are parameter positions in the descriptor. In
        // the Vert.x overload (ContextInternal, boolean, long, TimeUnit, boolean, Handler) the
        // Handler is at index 5, and with the extra long it moves to 6. The general Executor,
        // ExecutorService and ScheduledExecutorService entries name ForkJoinPool,
        // ThreadPerTaskExecutor or ScheduledThreadPoolExecutor after "|-", and each of those
        // classes has its own entries with different callees.
        return new InterceptionDefinition[]{
                // Executors
                new InterceptionDefinition("java/util/concurrent/Executor|-java.util.concurrent.ForkJoinPool,-java.util.concurrent.ThreadPerTaskExecutor", "execute", "(Ljava/lang/Runnable;)V", replaced).
                        callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ForkJoinPool", "execute", "(Ljava/lang/Runnable;)V", executable | 0x10000L).
                        callee("forkJoinRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", "execute", "(Ljava/lang/Runnable;)V", executable).
                        callee("tptExecutorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", SUBMIT_METHOD, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", replaced).
                        callee("executorCallable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", SUBMIT_METHOD, "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", replaced).
                        callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", SUBMIT_METHOD, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", replaced).
                        callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ALL_METHOD, "(Ljava/util/Collection;)Ljava/util/List;", replaced).
                        callee("invokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ALL_METHOD, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;", replaced).
                        callee("invokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ANY_METHOD, "(Ljava/util/Collection;)Ljava/lang/Object;", replaced).
                        callee("invokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ANY_METHOD, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", replaced).
                        callee("invokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", SUBMIT_METHOD, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", executable).
                        callee("tptExecutorCallable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", SUBMIT_METHOD, "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", executable).
                        callee("tptExecutorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", SUBMIT_METHOD, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", executable).
                        callee("tptExecutorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ALL_METHOD, "(Ljava/util/Collection;)Ljava/util/List;", executable).
                        callee("tptInvokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ALL_METHOD, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;", executable).
                        callee("tptInvokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ANY_METHOD, "(Ljava/util/Collection;)Ljava/lang/Object;", executable).
                        callee("tptInvokeMany").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ANY_METHOD, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", executable)
                        .callee("tptInvokeMany").arguments(new int[]{0}).replaceArgument(0),

                // scheduled executor
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService|-java.util.concurrent.ScheduledThreadPoolExecutor",
                        SCHEDULE_METHOD,
                        "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                        replaced).callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService|-java.util.concurrent.ScheduledThreadPoolExecutor",
                        SCHEDULE_METHOD,
                        "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                        replaced).callee("executorCallable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ScheduledThreadPoolExecutor", SCHEDULE_METHOD, "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", executable | 0x10000L).
                        callee("scheduledThreadPoolExecutorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ScheduledThreadPoolExecutor", SCHEDULE_METHOD, "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", executable | 0x10000L).
                        callee("scheduledThreadPoolExecutorCallable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", periodic).
                        callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", periodic).
                        callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),


                // Vertx scheduling and execution
                new InterceptionDefinition("io/vertx/core/impl/TaskQueue", "execute", "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V", executable).
                        callee("executorRunnable").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
                        "(Lio/vertx/core/impl/ContextImpl;Lio/vertx/core/Handler;JZ)J",
                        14592L).
                        callee("vertxSchedule").arguments(new int[]{1}).replaceArgument(1).context(LoaderContextType.VERTX),
                new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
                        "(Lio/vertx/core/impl/ContextInternal;Lio/vertx/core/Handler;JZ)J",
                        14592L).
                        callee("vertxSchedule").arguments(new int[]{1}).replaceArgument(1).context(LoaderContextType.VERTX),
                new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
                        "(Lio/vertx/core/impl/ContextInternal;ZJLjava/util/concurrent/TimeUnit;ZLio/vertx/core/Handler;)J",
                        14592L).
                        callee("vertxSchedule").arguments(new int[]{5}).replaceArgument(5).context(LoaderContextType.VERTX),
                new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
                        "(Lio/vertx/core/internal/ContextInternal;ZJJLjava/util/concurrent/TimeUnit;ZLio/vertx/core/Handler;)J",
                        14592L).
                        callee("vertxSchedule").arguments(new int[]{6}).replaceArgument(6).context(LoaderContextType.VERTX),
                new InterceptionDefinition(VERTX_HANDLER_CLASS, "handle", "(Ljava/lang/Object;)V", executable).
                        callee("vertxHandle"),

                new InterceptionDefinition("java/util/concurrent/CompletableFuture$", "run", "()V", 1073766400L).callee("completableRun"),

                // AWT
                new InterceptionDefinition("java/awt/event/InvocationEvent", "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V", 70656L)
                        .callee("initInvocationEvent"),
                new InterceptionDefinition("java/awt/event/InvocationEvent", "dispatch", "()V", 34359754752L).
                        callee("dispatchInvocationEvent"),

                // SWT
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "asyncExec", "(Ljava/lang/Runnable;)V", 16384L).
                        callee("displayExec").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V", 16384L).
                        callee("displayExec").arguments(new int[]{0}).replaceArgument(0),
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "timerExec", "(ILjava/lang/Runnable;)V", 16384L).
                        callee("displayExec").arguments(new int[]{1}).replaceArgument(1)
        };
    }

    /**
     * Enables the categories that are selected in the given tracking options.
     */
    public static void applyTrackingOptions(TrackingOptions trackingOptions) {
        // Does nothing if options are null or install has not run. Options left false end up off,
        // because updateCategories clears every category before setting the listed ones. The
        // current collapse and recordStacks values are kept.
        ConcurrencyProbe p = INSTANCE;
        if (trackingOptions != null && p != null) {
            List<Integer> enabledOnes = new ArrayList<Integer>();
            if (trackingOptions.isThreadStart()) {
                enabledOnes.add(PLATFORM_THREAD);
            }
            if (trackingOptions.isVirtualThread()) {
                enabledOnes.add(VIRTUAL_THREAD);
            }
            if (trackingOptions.isGrpc()) {
                enabledOnes.add(GRPC);
            }
            if (trackingOptions.isExecutors()) {
                enabledOnes.add(EXECUTOR);
            }
            if (trackingOptions.isAwt()) {
                enabledOnes.add(AWT);
            }
            if (trackingOptions.isSwt()) {
                enabledOnes.add(SWT);
            }
            if (trackingOptions.isRmi()) {
                enabledOnes.add(RMI);
            }
            if (trackingOptions.isRemoteEjb()) {
                enabledOnes.add(REMOTE_EJB);
            }
            if (trackingOptions.isWebServices()) {
                enabledOnes.add(HTTP);
            }
            if (trackingOptions.isKotlinCoroutines()) {
                enabledOnes.add(KOTLIN_COROUTINES);
            }
            // Passes enabled=true, so the change is applied only while the probe itself is
            // enabled.
            p.updateCategories(enabledOnes, true, p.coroutineTracker.collapse, p.recordStacks);
        }

    }

    /**
     * Enables recording only for specific thread categories.
     */
    public static void applyCategories(List<Integer> categories) {
        // Keeps the current collapse and recordStacks values; a null list is ignored.
        ConcurrencyProbe p = INSTANCE;
        if (categories != null && p != null) {
            p.updateCategories(categories, true, p.coroutineTracker.collapse, p.recordStacks);
        }
    }

    /**
     * The only static path that also changes collapse and recordStacks.
     */
    public static void applyCategoriesWithFlags(List<Integer> categories, boolean collapse, boolean recordStacks) {
        ConcurrencyProbe p = INSTANCE;
        if (categories != null && p != null) {
            p.updateCategories(categories, true, collapse, recordStacks);
        }
    }

    /**
     * Disabling always applies, while enabling applies only when the probe's enabled field is set.
     * Ids outside 0..CATEGORY_COUNT-1, such as -1 or 11, are ignored. For example, the list [2, 7]
     * enables EXECUTOR and HTTP and turns every other category and its probe off.
     */
    private void updateCategories(List<Integer> categories, boolean enabled, boolean collapse, boolean stacks) {
        synchronized (enabledCategories) {
            if (!enabled || this.enabled) {
                configured = true;
                Arrays.fill(enabledCategories, false);
                for (Integer category : categories) {
                    if (category >= 0 && category < enabledCategories.length) {
                        enabledCategories[category] = true;
                    }
                }
                // The zendeno.unconditionalThreadPerTaskTracking system property turns off the
                // skipping of IfAllowed submissions while virtual thread tracking is on.
                virtualThreadPerTask = (!UNCONDITIONAL_THREAD_PER_TASK_TRACKING)
                        && enabledCategories[VIRTUAL_THREAD];
                // HTTP fans out to three probes; each probe gets the shared usedCategories array
                // and its own index so it can record usage itself.
                rmiProbe.tracking(enabledCategories[RMI], usedCategories, RMI);
                grpcProbe.tracking(enabledCategories[GRPC], usedCategories, GRPC);
                httpProbe.tracking(enabledCategories[HTTP], usedCategories, HTTP);
                httpClientProbe.tracking(enabledCategories[HTTP], usedCategories, HTTP);
                httpServerProbe.tracking(enabledCategories[HTTP], usedCategories, HTTP);
                remoteEjbProbe.tracking(enabledCategories[REMOTE_EJB], usedCategories, REMOTE_EJB);
                platformThreadProbe.tracking(enabledCategories[PLATFORM_THREAD], usedCategories, PLATFORM_THREAD);
                virtualThreadProbe.tracking(enabledCategories[VIRTUAL_THREAD], usedCategories, VIRTUAL_THREAD);
                coroutineTracker.tracking(enabledCategories[KOTLIN_COROUTINES], usedCategories, KOTLIN_COROUTINES);
                // Both flags are written inside the lock together with the categories, so readers
                // holding the lock see a consistent set.
                coroutineTracker.collapse = collapse;
                recordStacks = stacks;
            }
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ToggleState settings, boolean keepExplicit) {
        // The parent configuration is applied first; the monitor is reentrant, so the nested
        // updateCategories can lock enabledCategories again.
        super.setConfiguration(config, settings, keepExplicit);
        synchronized (enabledCategories) {
            // DISABLED clears every category and turns collapse and stack recording off, whatever
            // was set explicitly before.
            if (settings == ToggleState.DISABLED) {
                updateCategories(Collections.<Integer>emptyList(), false, false, false);
            } else if (!keepExplicit || !configured) {
                if (config instanceof TrackingConfiguration) {
                    TrackingConfiguration tpc = (TrackingConfiguration) config;
                    applyCategoriesWithFlags(tpc.getCategories(), tpc.isCollapse(), tpc.isRecordStacks());
                }
            }
        }
    }

    /**
     * Writes the enabled list, then the used list, then five booleans: collapse, stackResume,
     * recordStacks, unrecordedTasks, and trackResume, which is written as false whenever
     * stackResume is true. A reader must consume them in this order.
     */
    public static void writeState(DataOutput dos) throws IOException {
        writeCategories(dos, enabledCategories);
        writeCategories(dos, usedCategories);
        dos.writeBoolean(INSTANCE.coroutineTracker.collapse);
        boolean srb = INSTANCE.coroutineTracker.stackResume;
        dos.writeBoolean(srb);
        dos.writeBoolean(INSTANCE.recordStacks);
        dos.writeBoolean(INSTANCE.unrecordedTasks);
        dos.writeBoolean(!srb && INSTANCE.coroutineTracker.trackResume);
    }

    /**
     * Each set index is written as true followed by its int, and a single false ends the list. For
     * example, with indexes 1 and 7 set, the output is true, 1, true, 7, false. The parameter
     * shadows the static field, so the array passed in is the one written.
     */
    protected static void writeCategories(DataOutput dos, final boolean[] enabledCategories) throws IOException {
        for (int i = 0; i < enabledCategories.length; i++) {
            if (enabledCategories[i]) {
                dos.writeBoolean(true);
                dos.writeInt(i);
            }
        }
        dos.writeBoolean(false);
    }

    /**
     * Holds the token from enterInterceptionMethod for the later exit call; frames built through
     * the private constructor leave site null.
     */
    static class TrackingFrame {
        final long token;
        final CoroutineTracker.Site site;

        private TrackingFrame(long token) {
            this.token = token;
            this.site = null;
        }

        TrackingFrame(long token, CoroutineTracker.Site site) {
            this.token = token;
            this.site = site;
        }
    }

    /**
     * Each thread has its own instance through the thread-local, so these fields are read and
     * written without locking. isExcluded reads interceptDepth.
     */
    static class ThreadState {
        public int interceptDepth, flushCount;
        /**
         * The current depth of nested tracked submissions on this thread.
         * Only the outermost one, entered at depth 0, is tracked.
         */
        int depth;
        /**
         * Captured when the state is created, so each thread uses the manager obtained at that
         * moment.
         */
        ZendeNoThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
        long managerPointer = manager.threadManagerPointer;

        /**
         * Stack of open interception frames; null entries are allowed and stand for enters that
         * tracked nothing.
         */
        ArrayList<TrackingFrame> frames = new ArrayList<TrackingFrame>(2);
        /**
         * Holds depths saved by saveAndReset, restored last in first out by restoreDepth.
         */
        IntArrayList depthStack = new IntArrayList(5);

        public void pushFrame(TrackingFrame tf) {
            frames.add(tf);
        }

        /**
         * Returns null both for an empty stack and for a pushed null frame; either way the caller
         * has nothing to exit.
         */
        public TrackingFrame popFrame() {
            int size = frames.size();
            if (size == 0) {
                return null;
            }
            TrackingFrame tf = frames.remove(size - 1);
            return tf;
        }

        /**
         * The increment is unconditional and the test uses the old value. Starting from depth 0
         * the call returns true and leaves depth 1; a second call returns false and leaves depth
         * 2.
         */
        public boolean enterDepth() {
            return depth++ == 0;
        }

        /**
         * Stops at zero so that unmatched exits cannot drive the depth negative.
         */
        public void leaveDepth() {
            if (depth > 0) {
                depth--;
            }
        }

        /**
         * NONE is 0, so the code inside starts as an outermost level.
         */
        public void saveAndReset() {
            depthStack.push(depth);
            depth = NONE;
        }

        /**
         * An empty stack leaves the current depth as it is rather than failing.
         */
        public void restoreDepth() {
            if (!depthStack.isEmpty()) {
                depth = depthStack.pop();
            }
        }
    }

    /**
     * Resolved once in the static initialiser, which the JVM runs on first use of the class; the
     * wrap and exit methods compare executors against these values.
     */
    public static class VirtualThreadSchedulers {
        /**
         * The virtual thread scheduler instances, held by identity.
         */
        private static final IdentityHashMap<Object, Boolean> schedulerSet;
        private static final Object defaultScheduler;

        static {
            Object def = null;
            IdentityHashMap<Object, Boolean> set = new IdentityHashMap<>();

            // Below version 19 the set stays empty and the default is null, so no scheduler is
            // excluded. Version 24 reads the DELAYED_TASK_SCHEDULERS array, 19 to 23 read
            // UNPARKER, and later versions add nothing to the set.
            if (JavaVersion.javaMajorVersion >= 19) {
                if (JavaVersion.javaMajorVersion == 24) {
                    try {
                        Class virtualThreadClass = Class.forName("java.lang.VirtualThread");
                        Field schedulerSetField = virtualThreadClass.getDeclaredField("DELAYED_TASK_SCHEDULERS");
                        ReflectionHelper.makeAccessible(schedulerSetField);
                        Object schedulerSetInstance = schedulerSetField.get(null);
                        // Any value that is not an Object array leaves the set empty.
                        if (schedulerSetInstance instanceof Object[]) {
                            for (Object delayScheduler : (Object[]) schedulerSetInstance) {
                                set.put(delayScheduler, Boolean.TRUE);
                            }
                        }
                    } catch (Throwable e) {
                        // Failures are printed and the set is left as filled so far; class
                        // initialisation still completes.
                        e.printStackTrace();
                    }
                } else if (JavaVersion.javaMajorVersion < 24) {
                    try {
                        Class virtualThreadClass = Class.forName("java.lang.VirtualThread");
                        Field unparkerField = virtualThreadClass.getDeclaredField("UNPARKER");
                        ReflectionHelper.makeAccessible(unparkerField);
                        Object unparkerInstance = unparkerField.get(null);
                        if (unparkerInstance != null) {
                            set.put(unparkerInstance, Boolean.TRUE);
                        }
                    } catch (Throwable e) {
                        // A failure here leaves the set empty, so no scheduler is skipped by the
                        // identity checks.
                        e.printStackTrace();
                    }
                }
                // The default scheduler is compared with the executor instances passed to the wrapping methods
                try {
                    Class virtualThreadClass = Class.forName("java.lang.VirtualThread");
                    Field defaultSchedulerField = virtualThreadClass.getDeclaredField("DEFAULT_SCHEDULER");
                    ReflectionHelper.makeAccessible(defaultSchedulerField);
                    def = defaultSchedulerField.get(null);
                } catch (Throwable e) {
                    // On failure def stays null, which the not-default checks then compare
                    // against.
                    e.printStackTrace();
                }
            }
            // The final fields are assigned once at the end, so they hold the collected values or
            // empty defaults even after a failure.
            schedulerSet = set;
            defaultScheduler = def;
        }
    }

}

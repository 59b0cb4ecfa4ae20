/*
 * Wraps tasks handed to executors and SWT displays, and remembers call sites for AWT invocation
 * events, so that the call site where work was handed off is recorded again when it runs. It also
 * switches the related remote and thread trackers on or off by category. Each wrap method raises a
 * per-thread depth counter, wraps only at the outermost level, and must be paired with the exit
 * method that lowers the counter. On the running side, enterCallSite and enterRememberedCallSite
 * push one record per call onto a per-thread stack, and the exit methods pop it. Enabled
 * categories are kept in one shared boolean array indexed by the category constants.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.CallableTracking;
import com.zendeno.agent.callee.RunnableTracking;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandler.CallSite;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.jdbc.RmiProbe;
import com.zendeno.agent.probe.jdbc.AbstractServletProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.CheckReturnValue;

public class ThreadingTrackingProbe extends AbstractProbe {
    /**
     * Holds the probe most recently built by create; the static configuration methods act on it
     * and do nothing while it is null.
     */
    private static volatile ThreadingTrackingProbe instance;

    private static final String SUBMIT_NAME = "submit";
    private static final String INVOKE_ALL_NAME = "invokeAll";
    private static final String INVOKE_ANY_NAME = "invokeAny";
    private static final String SCHEDULE_NAME = "schedule";

    public static final int CATEGORY_NONE = 0;

    /**
     * Category ids also serve as indexes into enabledCategories, whose length is CATEGORY_EXTRA,
     * so usable ids run from 0 to 7.
     */
    public static final int THREAD_START = 1;
    public static final int THREAD_START_ALIAS = 1;
    public static final int EXECUTORS = 2;
    public static final int AWT = 3;
    public static final int SWT = 4;
    public static final int RMI = 5;
    public static final int REMOTE_EJB = 6;
    public static final int WEB_SERVICES = 7;
    public static final int CATEGORY_EXTRA = 8;

    /**
     * updateCategories switches these trackers, and each one follows the flag of its category.
     */
    private final RmiProbe rmiTracker;
    private final WebServicesTracker webServicesTracker;
    private final AbstractServletProbe webServicesClientTracker;
    private final RemoteInvocationProbe remoteEjbTracker;
    private final ThreadProbe threadTracker;

    /**
     * Stack entry for one entered call site: the token returned by the interception recorder,
     * which is needed to exit it, and the call site type that hasCategory checks.
     */
    private static class EnterRecord {
        long enterToken;
        int category;

        private EnterRecord(long l, int i) {
            enterToken = l;
            category = i;
        }
    }

    /**
     * Per-thread state: depth counts nested wrap calls on the submitting thread, and records is
     * the stack of call sites entered on the running thread.
     */
    private static class ThreadState {
        int depth;
        ArrayList<EnterRecord> records = new ArrayList<EnterRecord>(2);

        public boolean hasCategory(int type) {
            for (int z = 0; z < records.size(); z++) {
                EnterRecord record = records.get(z);
                // Null placeholder records never match a category.
                if (record == null) {
                    continue;
                }
                if (record.category == type) {
                    return true;
                }
            }
            return false;
        }

        public void push(EnterRecord record) {
            records.add(record);
        }

        /**
         * Returns null both for an empty stack and for a placeholder that was pushed when nothing
         * was entered.
         */
        public EnterRecord pop() {
            int size = records.size();
            if (size == 0) {
                return null;
            }
            return records.remove(size - 1);
        }

        /**
         * Always increments, and returns true only for the outermost call: depth 0 returns true
         * and becomes 1, while a nested call at 1 returns false and becomes 2.
         */
        public boolean enterDepth() {
            return depth++ == 0;
        }

        public void leaveDepth() {
            // The floor at zero means an unmatched exit cannot push depth negative and make the
            // next outermost call look nested.
            if (depth > 0) {
                --depth;
            }
        }
    }

    // call sites of created AWT invocation events, entered again when the event is dispatched
    private static final Map<Object, CallSite> pendingCallSites = new CacheMapBuilder().weakKeys().makeMap();

    public static ThreadingTrackingProbe create(RmiProbe rmiTracker, WebServicesTracker webServicesTracker,
        AbstractServletProbe webServicesClientTracker, RemoteInvocationProbe remoteEjbTracker,
        ThreadProbe threadTracker) {
        // Each call replaces the shared instance, so later static configuration reaches only the
        // newest probe.
        instance = new ThreadingTrackingProbe(rmiTracker, webServicesTracker, webServicesClientTracker,
            remoteEjbTracker, threadTracker);
        return instance;
    }

    private ThreadingTrackingProbe(RmiProbe rmiTracker, WebServicesTracker webServicesTracker,
        AbstractServletProbe webServicesClientTracker, RemoteInvocationProbe remoteEjbTracker,
        ThreadProbe threadTracker) {
        this.rmiTracker = rmiTracker;
        this.webServicesTracker = webServicesTracker;
        this.webServicesClientTracker = webServicesClientTracker;
        this.remoteEjbTracker = remoteEjbTracker;
        this.threadTracker = threadTracker;
    }

    private static CallSite currentCallSite(boolean create) {
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        // Looks up the call site by the current thread's id and passes the create flag through;
        // callers still treat a null result as no call site.
        return ProbeHandler.getCallSite0(zendeNoThreadManager.threadId, create);
    }

    /**
     * Writes take this array's own monitor in updateCategories and setConfiguration;
     * isCategoryEnabled reads it without locking.
     */
    private final boolean[] enabledCategories = new boolean[CATEGORY_EXTRA];
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
        protected ThreadState newThreadState() {
            return new ThreadState();
        }

        @Override
        protected ThreadState initialValue() {
            return newThreadState();
        }
    };

    private boolean isCategoryEnabled(int category) {
        // A category counts only while call-tree recording is on, so turning recording off stops
        // all wrapping and entering without changing the flags.
        return InstrumentationCallee.isCallTreeRecording() && enabledCategories[category];
    }

    private void exitCurrentInterception() {
        // Pops the latest record and exits it through the interception recorder; a null
        // placeholder is simply discarded, which keeps the stack in step with the enter calls.
        ThreadState threadState2 = this.threadState.get();
        EnterRecord pop = threadState2.pop();
        if (pop != null) {
            contextImpl.getRecorders().getInterceptionRecorder().exitInterceptionMethod(pop.enterToken, null);
        }
    }

    public Object wrapCollectionTasks(Class A, Object source, Collection collection, Class destClass) {
        // enterDepth is evaluated first, so depth rises on every call, even for a null or empty
        // collection, and the matching exit must lower it. When wrapping, the method returns a new
        // list in the same order with each Callable wrapped and other elements kept; for example,
        // [callable, runnable] becomes [tracked callable, runnable]. Otherwise it returns the
        // original collection.
        if (threadState.get().enterDepth() && isCategoryEnabled(EXECUTORS) && collection != null
            && !collection.isEmpty()) {
            CallSite currentCallSite = currentCallSite(true);
            if (currentCallSite != null) {
                List list = new ArrayList<>(collection.size());
                for (Object current : collection) {
                    if (current instanceof Callable) {
                        list.add(new CallableTracking((Callable) current, currentCallSite, this, EXECUTORS));
                    } else {
                        list.add(current);
                    }
                }
                return list;
            }
        }
        return collection;
    }

    public void exitExecute(Class A) {
        // Each exit undoes the depth increase made by its wrap call; an exit without a wrap is
        // absorbed by the floor in leaveDepth.
        threadState.get().leaveDepth();
    }

    public Object wrapExecute(Class A, Object source, Object Runnable, Class destClass) {
        // Returns either a tracking wrapper or the argument unchanged, following the
        // outermost-only rule of wrapRunnableTracking.
        return wrapRunnableTask((Runnable) Runnable, true);
    }

    public void exitCallable(Class A) {
        threadState.get().leaveDepth();
    }

    public Object wrapCallable(Class A, Object source, Object callable, Class destClass) {
        return wrapCallableTask((Callable) callable);
    }

    public void exitSubmit(Class A) {
        threadState.get().leaveDepth();
    }

    public Object wrapSubmit(Class A, Object source, Object runnable, Class destClass) {
        return wrapRunnableTask((Runnable) runnable, false);
    }

    public void exitInvokeAll(Class A) {
        threadState.get().leaveDepth();
    }

    public Object wrapInvokeAll(Class A, Object source, Object collection, Class destClass) {
        return wrapCallableTask((Callable) collection);
    }

    public void exitSchedule(Class A) {
        threadState.get().leaveDepth();
    }

    public Object wrapSchedule(Class A, Object source, Object runnable, Class destClass) {
        return wrapRunnableTask((Runnable) runnable, false);
    }

    public void exitScheduledRunnable(Class A) {
        threadState.get().leaveDepth();
    }

    public Object wrapScheduledRunnable(Class A, Object source, Object runnable, Class destClass) {
        return wrapRunnableTask((Runnable) runnable, false);
    }

    public void exitSwtRunnable(Class A) {
        threadState.get().leaveDepth();
    }

    public Object wrapSwtRunnable(Class A, Object source, Object runnable, Class destClass) {
        // SWT tasks use the SWT category, so they follow that flag rather than the executor flag.
        return wrapRunnableTracking(runnable, SWT);
    }

    public void exitSwtAsync(Class A) {
        threadState.get().leaveDepth();
    }

    @CheckReturnValue
    private Object wrapRunnableTask(Runnable runnable, boolean declaredException) {
        return wrapRunnableTracking(runnable, EXECUTORS);
    }

    @CheckReturnValue
    private Object wrapCallableTask(Callable callable) {
        return wrapCallableTracking(callable, EXECUTORS);
    }

    public void rememberCallSite(Class A, Object event) {
        // Stores the current call site keyed by the event object, but only while AWT tracking is
        // on.
        if (isCategoryEnabled(AWT)) {
            CallSite callSite = currentCallSite(true);
            pendingCallSites.put(event, callSite);
        }
    }

    public void enterRememberedCallSite(Class A, Object event) {
        ThreadState threadState2 = threadState.get();
        EnterRecord record = null;
        if (event != null && isCategoryEnabled(AWT)) {
            // Removing the entry lets each event be entered at most once. One record is always
            // pushed, null when the event is null, AWT is off or nothing was stored, so
            // exitInterceptionScope pops exactly this entry.
            CallSite callSite = pendingCallSites.remove(event);
            if (callSite != null) {
                long enterInterceptionMethod = contextImpl.getRecorders().getInterceptionRecorder()
                    .enterInterceptionMethod(callSite.toString(), AWT);
                record = new EnterRecord(enterInterceptionMethod, callSite.getType());
            }
        }
        threadState2.push(record);
    }

    public void exitInterceptionScope(Class A) {
        exitCurrentInterception();
    }

    // wraps only the outermost task of nested executor calls on this thread
    private Object wrapRunnableTracking(Object source, int category) {
        ThreadState s = threadState.get();
        // An object that is already a RunnableTracking is returned as is, so a task that passes
        // through two intercepted calls is not wrapped twice, although depth still rises.
        if (s.enterDepth() && isCategoryEnabled(category) && source != null && source instanceof RunnableTracking == false) {
            CallSite currentCallSite = currentCallSite(true);
            if (currentCallSite != null) {
                return new RunnableTracking((Runnable) source, currentCallSite, this, category);
            } else {
                return source;
            }
        } else {
            return source;
        }
    }

    private Object wrapCallableTracking(Object source, int category) {
        ThreadState ts = threadState.get();
        // Applies the same rules as wrapRunnableTracking to Callable tasks: outermost call only,
        // category on, not already a CallableTracking, and a call site available.
        if (ts.enterDepth() && isCategoryEnabled(category) && source != null && source instanceof CallableTracking == false) {
            CallSite callSite = currentCallSite(true);
            if (callSite != null) {
                return new CallableTracking((Callable) source, callSite, this, category);
            } else {
                return source;
            }
        } else {
            return source;
        }
    }

    public void enterCallSite(CallSite callSite, int category) {
        // Pushes one record per call, null when the category is off, the call site is null or the
        // nesting check skips it, so that exitInterceptionMethod2 always pops the entry that
        // belongs to this call.
        ThreadState threadState2 = this.threadState.get();
        EnterRecord record = null;
        if (isCategoryEnabled(category) && callSite != null) {
            // an executor task is not entered again while a call site of the same type is open
            if (category != EXECUTORS || !threadState2.hasCategory(callSite.getType())) {
                long enterInterceptionMethod = contextImpl.getRecorders().getInterceptionRecorder()
                    .enterInterceptionMethod(callSite.toString(), AWT);
                record = new EnterRecord(enterInterceptionMethod, callSite.getType());
            }
        }
        threadState2.push(record);
    }

    public void exitInterceptionMethod2() {
        exitCurrentInterception();
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Lists the library methods to intercept: the task methods of Executor, ExecutorService
        // and ScheduledExecutorService, the AWT InvocationEvent constructor and dispatch, and the
        // SWT Display exec methods. Each task method names the index of its task argument, which
        // is 0 everywhere except timerExec, whose first parameter is the int delay and whose
        // second is the Runnable.
        int methodFlags = 24848;
        return new InterceptionMethod[] {new InterceptionMethodBuilder("java/util/concurrent/Executor", "execute",
            "(Ljava/lang/Runnable;)V", methodFlags).calleeName("execute").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", SUBMIT_NAME,
                "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", methodFlags)
                    .calleeName(SUBMIT_NAME).argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", SUBMIT_NAME,
                "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", methodFlags)
                    .calleeName("submitRunnable").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", SUBMIT_NAME,
                "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", methodFlags).calleeName("submitRunnable")
                    .argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", INVOKE_ALL_NAME,
                "(Ljava/util/Collection;)Ljava/util/List;", methodFlags).calleeName("invokeMany").argumentIndices(new int[] {0})
                    .replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", INVOKE_ALL_NAME,
                "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", methodFlags)
                    .calleeName("invokeMany").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", INVOKE_ANY_NAME,
                "(Ljava/util/Collection;)Ljava/util/List;", methodFlags).calleeName("invokeMany").argumentIndices(new int[] {0})
                    .replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ExecutorService", INVOKE_ANY_NAME,
                "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", methodFlags)
                    .calleeName("invokeMany").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ScheduledExecutorService", SCHEDULE_NAME,
                "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                methodFlags).calleeName("scheduleRunnable").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ScheduledExecutorService", SCHEDULE_NAME,
                "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                methodFlags).calleeName("schedule").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate",
                "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                methodFlags).calleeName("repeat").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay",
                "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                methodFlags).calleeName("repeat").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("java/awt/event/InvocationEvent", "<init>",
                "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V",
                70656).calleeName("initInvocationEvent"),
            new InterceptionMethodBuilder("java/awt/event/InvocationEvent", "dispatch", "()V",
                16384).calleeName("dispatchInvocationEvent"),
            new InterceptionMethodBuilder("org/eclipse/swt/widgets/Display", "asyncExec",
                "(Ljava/lang/Runnable;)V", 16384).calleeName("displayExec")
                    .argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V",
                16384).calleeName("displayExec").argumentIndices(new int[] {0}).replacedArgument(0),
            new InterceptionMethodBuilder("org/eclipse/swt/widgets/Display", "timerExec", "(ILjava/lang/Runnable;)V",
                16384).calleeName("displayExec").argumentIndices(new int[] {1}).replacedArgument(1)};
    }

    /**
     * Set once updateCategories applies a list; setConfiguration checks it so that a default
     * configuration does not overwrite categories already set.
     */
    private boolean configured = false;

    public static void configure(TrackingOptions trackingOptions) {
        ThreadingTrackingProbe tracker = ThreadingTrackingProbe.instance;
        if (trackingOptions == null || tracker == null) {
            return;
        }
        // Maps each option flag to its category id; for example, executors and AWT on gives [2,
        // 3], and every other flag ends up false.
        List list = new ArrayList();
        if (trackingOptions.isThreadStart()) {
            list.add(THREAD_START);
        }
        if (trackingOptions.isExecutors()) {
            list.add(EXECUTORS);
        }
        if (trackingOptions.isAwt()) {
            list.add(AWT);
        }
        if (trackingOptions.isSwt()) {
            list.add(SWT);
        }
        if (trackingOptions.isRmi()) {
            list.add(RMI);
        }
        if (trackingOptions.isRemoteEjb()) {
            list.add(REMOTE_EJB);
        }
        if (trackingOptions.isWebServices()) {
            list.add(WEB_SERVICES);
        }
        // The list is applied only while the probe is enabled.
        tracker.updateCategories(list, true);
    }

    public static void setEnabledCategories(List<Integer> categories) {
        ThreadingTrackingProbe tracker = ThreadingTrackingProbe.instance;
        if (categories == null || tracker == null) {
            return;
        }
        // Acts on the shared instance, not on a particular probe, and only while that instance is
        // enabled.
        tracker.updateCategories(categories, true);
    }

    private void updateCategories(List<Integer> categories, boolean onlyWhenEnabled) {
        // Replaces the whole flag set instead of merging. All flags are cleared first, then ids
        // from 0 to 7 are set and others are skipped; for example, [2, 7, 9, -1] enables only
        // EXECUTORS and WEB_SERVICES. With onlyWhenEnabled set, a disabled probe changes nothing,
        // not even configured.
        synchronized (enabledCategories) {
            if (!onlyWhenEnabled || enabled) {
                configured = true;
                for (int i = 0; i < enabledCategories.length; i++) {
                    enabledCategories[i] = false;
                }
                for (Integer category : categories) {
                    if (category >= 0 && category < enabledCategories.length) {
                        enabledCategories[category] = true;
                    }
                }

                // Passes the new flags on to the dependent trackers; WEB_SERVICES drives both the
                // server and the client web-service tracker.
                rmiTracker.tracking(enabledCategories[RMI]);
                webServicesTracker.tracking(enabledCategories[WEB_SERVICES]);
                webServicesClientTracker.tracking(enabledCategories[WEB_SERVICES]);
                remoteEjbTracker.tracking(enabledCategories[REMOTE_EJB]);
                threadTracker.tracking(enabledCategories[THREAD_START]);
            }
        }
    }

    @Override
    public void setConfiguration(Probe2 probe, ToggleState toggleState, boolean defaultValue) {
        super.setConfiguration(probe, toggleState, defaultValue);
        // The nested synchronized block in updateCategories reenters this same monitor, which Java
        // allows on one thread.
        synchronized (enabledCategories) {
            if (toggleState == ToggleState.DISABLED) {
                // Passing false skips the enabled check, so disabling clears every category and
                // switches all dependent trackers off.
                updateCategories(Collections.<Integer> emptyList(), false);
            } else {
                // A default value is ignored once categories have been configured. Otherwise the
                // TrackingSettings ids are applied through setEnabledCategories, which acts on the
                // shared instance.
                if (defaultValue && configured) {
                    return;
                } else {
                    if (probe instanceof TrackingSettings) {
                        setEnabledCategories(((TrackingSettings) probe).getIds());
                    }
                }
            }
        }
    }
}

/*
 * Links work handed to another thread back to the code that handed it off, so a call tree can show
 * where an asynchronous task came from. At a hand-off (Executor.execute, submit, the schedule
 * methods, invokeAll/invokeAny, SWT Display.asyncExec/syncExec, a Thread receiver, or the AWT
 * InvocationEvent constructor), interceptionEnter captures a call site and recordCallSite stores
 * it in callSiteMap, keyed by the task object's identity. When that object's run, call or dispatch
 * is entered later, takeCallSite fetches the site and pushAnnotation opens an annotation method
 * named after it; finishCall closes it again. Each branch of interceptionEnter that acts pushes
 * one entry (possibly null) on the per-thread callStack, and finishCall pops one for the matching
 * exit, so pushes and pops must stay paired.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.hooks.TrackingSettings;
import com.zendeno.agent.util.ExtendedInterceptionMethod;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConcurrencyProbe extends BaseProbe {
    /**
     * Read once from java.version and used only by boxId.
     */
    private static final boolean isJava14 = System.getProperty("java.version").startsWith("1.4");
    private static ConcurrencyProbe instance = new ConcurrencyProbe();
    private static final String constructorName = "<init>";
    private static final String invocationEventClassName = "java/awt/event/InvocationEvent";
    private static final String displayClassName = "org/eclipse/swt/widgets/Display";
    private static final String threadClassName = "java/lang/Thread";
    private static final String callMethodName = "call";
    private static final String runMethodName = "run";
    private static final String executeMethodName = "execute";
    private static final String submitMethodName = "submit";
    private static final String invokeAllMethodName = "invokeAll";
    private static final String invokeAnyMethodName = "invokeAny";
    private static final String scheduleMethodName = "schedule";
    public static final int TYPE_EXECUTOR = 0;
    public static final int TYPE_THREAD = 1;
    public static final int FEATURE_THREAD_START = 1;
    public static final int FEATURE_EXECUTORS = 2;
    public static final int FEATURE_AWT = 3;
    public static final int FEATURE_SWT = 4;
    /**
     * Per-thread stack holding a CallSite for each open hand-off, an ActiveCall for each open
     * annotated run, or a null placeholder that keeps enter and exit pairs aligned.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();
    /**
     * Task object to CallSite, keyed by identity; its monitor also guards ids.
     */
    private static final SynchronizedIdentityMap callSiteMap = new SynchronizedIdentityMap();
    /**
     * Used as a set of classes already passed to retransformClass, so Agent.retransform is
     * requested at most once per class.
     */
    private static final SynchronizedIdentityMap retransformedClasses = new SynchronizedIdentityMap();
    /**
     * Boxed Long ids of every call site recorded so far; save and load persist them and isRecorded
     * queries them.
     */
    private final Set ids = new HashSet();
    private boolean initialized = false;
    private Class executorClass;
    private Class executorServiceClass;
    private Class scheduledExecutorServiceClass;
    /**
     * Indexed by the FEATURE_* constants 1 to 4; applyOptions never sets index 0, but
     * setEnabledFeatures can.
     */
    private boolean[] enabledFeatures = new boolean[5];
    private boolean retransformDisabled = false;

    public static ConcurrencyProbe getInstance() {
        return instance;
    }

    public void interceptionEnter(InterceptorContext context, Object target, Class clazz,
                                  String clazzName, String methodName, String desc, Object[] args)
    {
        try {
            // InvocationEvent is checked first, and run/call before the executor test, so a task's
            // own run is never mistaken for a hand-off.
            if (clazzName.equals(invocationEventClassName)) {
                if (methodName.equals(constructorName))
                    callStack.push(null);
                else
                    pushAnnotation(target, isFeatureEnabled(FEATURE_AWT), false);
            } else if (methodName.equals(callMethodName)) {
                pushAnnotation(target, isFeatureEnabled(FEATURE_EXECUTORS), true);
            } else if (methodName.equals(runMethodName)) {
                // run is annotated when any feature that can deliver a Runnable is on; call is
                // reached only through executors.
                pushAnnotation(target, isFeatureEnabled(FEATURE_EXECUTORS) ||
                               isFeatureEnabled(FEATURE_THREAD_START) || isFeatureEnabled(FEATURE_SWT), true);
            } else if (!interceptExecutor(target, methodName, args, false)) {
                if (clazzName.equals(displayClassName)) {
                    if (isFeatureEnabled(FEATURE_SWT)) {
                        AnnotationHandler.CallSite callSite = AnnotationHandler.getCallSite();
                        callStack.push(callSite);
                        // args[0] is the Runnable given to asyncExec or syncExec, which is the
                        // object whose run will look the site up.
                        recordCallSite(args[0], callSite, true);
                    } else
                        callStack.push(null);
                } else if (clazzName.equals(threadClassName)) {
                    if (isFeatureEnabled(FEATURE_THREAD_START)) {
                        AnnotationHandler.CallSite callSite = AnnotationHandler.getCallSite();
                        // Tagging the site as TYPE_THREAD separates it from executor sites in
                        // stackHasType and in the nesting check of pushAnnotation.
                        callSite.setType(TYPE_THREAD);
                        callStack.push(callSite);
                        recordCallSite(target, callSite, true);
                    } else
                        callStack.push(null);
                }
            }
        } catch (Throwable t) {}
    }

    private boolean isFeatureEnabled(int featureType) {
        // With call-tree recording off, every feature counts as disabled and each branch pushes
        // null.
        return Agent.isCallTreeRecording() && enabledFeatures[featureType];
    }

    private boolean stackHasType(int type) {
        // Scans the whole stack, not just its top, so a hand-off nested at any depth is found.
        Iterator it = callStack.getList().iterator();
        while (it.hasNext()) {
            Object element = it.next();
            if (element instanceof AnnotationHandler.CallSite) {
                if (((AnnotationHandler.CallSite)element).getType() == type)
                    return true;
            }
        }
        return false;
    }

    private boolean stackHasAnnotatedType(int type) {
        Iterator it = callStack.getList().iterator();
        while (it.hasNext()) {
            Object element = it.next();
            if (element instanceof ActiveCall) {
                if (((ActiveCall)element).type == type)
                    return true;
            }
        }
        return false;
    }

    private boolean isCallOrRun(String methodName) {
        return methodName.equals(runMethodName) || methodName.equals(callMethodName);
    }

    /**
     * Pushes an ActiveCall or null to the call stack.
     */
    private void pushAnnotation(Object target, boolean recording, boolean avoidNesting) {
        if (recording) {
            AnnotationHandler.CallSite callSite = takeCallSite(target);
            // The site is taken, consuming one expected execution, before the nesting test; when
            // an annotation of the same type is already open (for example, a run that calls
            // another wrapped task's run), null is pushed so only the outermost call is annotated.
            if (callSite != null && (!avoidNesting || !stackHasAnnotatedType(callSite.getType()))) {
                long id = AnnotationHandler.enterAnnotationMethod(callSite.toString());
                callStack.push(new ActiveCall(id, callSite.getType()));
            } else
                callStack.push(null);
        } else
            callStack.push(null);
    }

    public void load(DataInput in, int version) throws IOException {
        // Versions below 28 carry no id list and read nothing; otherwise the input is a run of
        // (true, id) pairs ended by false, the format save writes.
        if (version < 28)
            return;
        while (in.readBoolean())
            ids.add(boxId(in.readInt()));
    }

    public void save(DataOutput out) throws IOException {
        synchronized (callSiteMap) {
            Iterator it = ids.iterator();
            while (it.hasNext()) {
                out.writeBoolean(true);
                // Only the low 32 bits of each id are written; load widens them back to long.
                out.writeInt(((Long)it.next()).intValue());
            }
            out.writeBoolean(false);
        }
    }

    public boolean isRecorded(long classID) {
        synchronized (callSiteMap) {
            // classID is boxed the same way as stored ids, so the HashSet lookup matches on value.
            return ids.contains(boxId(classID));
        }
    }

    private static Long boxId(long id) {
        // Both branches yield a Long equal by value, so set membership is the same either way.
        if (isJava14)
            return new Long(id);
        else
            return id;
    }

    /**
     * The same task recorded again from an equal site raises its expected run count; recorded from
     * a different site, the mapping is dropped because its runs can no longer be tied to one
     * origin. Example: submitting one Runnable twice from the same place keeps one entry with its
     * count raised, while submitting it from two places removes the entry.
     */
    private void recordCallSite(Object target, AnnotationHandler.CallSite callSite, boolean retransform) {
        synchronized(callSiteMap) {
            ids.add(boxId(callSite.getId()));
            AnnotationHandler.CallSite oldCallSite = (AnnotationHandler.CallSite)callSiteMap.get(target);
            if (oldCallSite != null) {
                if (oldCallSite.equals(callSite))
                    oldCallSite.incrementExecutionCount();
                else
                    callSiteMap.remove(target);
            } else
                callSiteMap.put(target, callSite);
        }
        // Retransformation is requested after the lock is released.
        if (retransform)
            retransformClass(target);
    }

    private void retransformClass(Object target) {
        if (!retransformDisabled) {
            Class clazz = target.getClass();
            if (!retransformedClasses.containsKey(clazz)) {
                retransformedClasses.put(clazz, Boolean.TRUE);
                // java.lang.Thread itself is marked as handled but never retransformed; its
                // subclasses are.
                if (!clazz.getName().equals("java.lang.Thread"))
                    Agent.retransform(clazz);
            }
        }
    }

    public static AnnotationHandler.CallSite takeCallSite(Object target) {
        if (target == null)
            return null;
        synchronized(callSiteMap) {
            AnnotationHandler.CallSite callSite = (AnnotationHandler.CallSite)callSiteMap.get(target);
            // A true result from decrementExecutionCount evicts the entry; the site is still
            // returned for this final run.
            if (callSite != null && callSite.decrementExecutionCount())
                callSiteMap.remove(target);
            return callSite;
        }
    }

    public void interceptionExit(InterceptorContext context, Object target, Class clazz,
                                 String clazzName, String methodName, String desc, Object result)
    {
        finishCall(target, clazzName, methodName);
    }

    public void interceptionExceptionExit(InterceptorContext context, Object target, Class clazz,
                                          String clazzName, String methodName, String desc, Throwable t)
    {
        finishCall(target, clazzName, methodName);
    }

    private void finishCall(Object target, String clazzName, String methodName) {
        try {
            // These branches mirror interceptionEnter so each pop matches an earlier push; the
            // isEmpty check stops a pop on an empty stack.
            if (isCallOrRun(methodName) || clazzName.equals(invocationEventClassName)) {
                if (!callStack.isEmpty()) {
                    Object obj = callStack.pop();
                    if (obj instanceof ActiveCall) {
                        AnnotationHandler.exitAnnotationMethod(((ActiveCall)obj).annotationId);
                    } else if (methodName.equals(constructorName)) {
                        // Constructor exit: the placeholder is gone, so the site is recorded
                        // against the new event without requesting retransformation of its class.
                        if (isFeatureEnabled(FEATURE_AWT))
                            recordCallSite(target, AnnotationHandler.getCallSite(), false);
                    }
                }
            } else if (!interceptExecutor(target, methodName, null, true)) {
                if (clazzName.equals(displayClassName))
                    callStack.pop();
            }
        } catch (Throwable t) {}
    }

    public int getInstrumentationType() {
        return 1;
    }

    private boolean loadExecutorTypes() {
        if (!initialized) {
            try {
                executorClass = Class.forName("java.util.concurrent.Executor");
                executorServiceClass = Class.forName("java.util.concurrent.ExecutorService");
                scheduledExecutorServiceClass = Class.forName("java.util.concurrent.ScheduledExecutorService");
            } catch (ClassNotFoundException e) {
            }
        }
        // Executor interception depends on ScheduledExecutorService resolving; on a runtime
        // without it, this returns false and no executor method is handled.
        return scheduledExecutorServiceClass != null;
    }

    /**
     * Returns true when the method name and receiver type match one of four hand-off kinds; on
     * enter it pushes a site or null, and on exit it pops.
     */
    private boolean interceptExecutor(Object target, String methodName, Object[] args, boolean finished) {
        if (target == null || !loadExecutorTypes())
            return false;
        // Example: AbstractExecutorService.submit calls execute on the same thread, so execute
        // finds submit's site already on the stack and is not recorded again.
        if (!finished && stackHasType(TYPE_EXECUTOR))
            return false;
        if (methodName.equals(executeMethodName) && executorClass.isAssignableFrom(target.getClass())) {
            if (finished)
                callStack.pop();
            else if (isFeatureEnabled(FEATURE_EXECUTORS)) {
                AnnotationHandler.CallSite callSite = AnnotationHandler.getCallSite();
                callStack.push(callSite);
                recordCallSite(args[0], callSite, true);
            } else
                callStack.push(null);
            return true;
        } else if (methodName.equals(submitMethodName) && executorServiceClass.isAssignableFrom(target.getClass())) {
            if (finished)
                callStack.pop();
            else if (isFeatureEnabled(FEATURE_EXECUTORS)) {
                AnnotationHandler.CallSite callSite = AnnotationHandler.getCallSite();
                callStack.push(callSite);
                recordCallSite(args[0], callSite, true);
            } else
                callStack.push(null);
            return true;
        } else if (methodName.startsWith(scheduleMethodName) && scheduledExecutorServiceClass.isAssignableFrom(target.getClass())) {
            if (finished)
                callStack.pop();
            else if (isFeatureEnabled(FEATURE_EXECUTORS)) {
                AnnotationHandler.CallSite callSite = AnnotationHandler.getCallSite();
                if (!methodName.equals(scheduleMethodName))
                    callSite.setMultipleExecution();
                callStack.push(callSite);
                recordCallSite(args[0], callSite, true);
            } else
                callStack.push(null);
            return true;
        } else if ((methodName.equals(invokeAllMethodName) || methodName.equals(invokeAnyMethodName)) &&
                   executorServiceClass.isAssignableFrom(target.getClass()) && (finished || args[0] instanceof Collection))
        {
            if (finished)
                callStack.pop();
            else if (isFeatureEnabled(FEATURE_EXECUTORS)) {
                AnnotationHandler.CallSite callSite = AnnotationHandler.getCallSite();
                callStack.push(callSite);
                // Every task in the collection is keyed to the same call site.
                Iterator it = ((Collection)args[0]).iterator();
                while (it.hasNext())
                    recordCallSite(it.next(), callSite, true);
            } else
                callStack.push(null);
            return true;
        }
        return false;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Entries that name a class are limited to the AWT InvocationEvent and SWT Display; the
        // rest give only a method name and descriptor.
        return new InterceptionMethod[] {
            new ExtendedInterceptionMethod(runMethodName, "()V", 2, true),
            new ExtendedInterceptionMethod(callMethodName, "()Ljava/lang/Object;", 2, true),
            new InterceptionMethod(executeMethodName, "(Ljava/lang/Runnable;)V"),
            new InterceptionMethod(submitMethodName, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;"),
            new InterceptionMethod(submitMethodName, "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;"),
            new InterceptionMethod(submitMethodName, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;"),
            new InterceptionMethod(invokeAllMethodName, "(Ljava/util/Collection;)Ljava/util/List;"),
            new InterceptionMethod(invokeAllMethodName, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;"),
            new InterceptionMethod(invokeAnyMethodName, "(Ljava/util/Collection;)Ljava/util/List;"),
            new InterceptionMethod(invokeAnyMethodName, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;"),
            new InterceptionMethod(scheduleMethodName, "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod(scheduleMethodName, "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod("scheduleAtFixedRate", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod("scheduleWithFixedDelay", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod(invocationEventClassName, constructorName, "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Z)V"),
            new InterceptionMethod(invocationEventClassName, "dispatch", "()V"),
            new InterceptionMethod(displayClassName, "asyncExec", "(Ljava/lang/Runnable;)V"),
            new InterceptionMethod(displayClassName, "syncExec", "(Ljava/lang/Runnable;)V"),
        };
    }

    public void applyOptions(TrackingOptions options) {
        // A null options object leaves every flag unchanged.
        if (options == null)
            return;
        enabledFeatures[FEATURE_THREAD_START] = options.isThreadStart();
        enabledFeatures[FEATURE_EXECUTORS] = options.isExecutors();
        enabledFeatures[FEATURE_AWT] = options.isAwt();
        enabledFeatures[FEATURE_SWT] = options.isSwt();
    }

    /**
     * Example: indices [2, 3, 7] clear every flag, then enable executors and AWT; 7 is out of
     * range and ignored. A null list leaves the flags unchanged.
     */
    public void setEnabledFeatures(List indices) {
        if (indices == null)
            return;
        for (int i = 0; i < enabledFeatures.length; i++)
            enabledFeatures[i] = false;
        for (int i = 0; i < indices.size(); i++) {
            int featureIndex = ((Integer)indices.get(i)).intValue();
            if (featureIndex >= 0 && featureIndex < enabledFeatures.length)
                enabledFeatures[featureIndex] = true;
        }
    }

    public void setConfiguration(Probe2 config, ToggleState scope, boolean enabled) {
        if (enabled && scope == ToggleState.DEFAULT)
            retransformDisabled = true;
        if (config instanceof TrackingSettings)
            setEnabledFeatures(((TrackingSettings)config).getIds());
    }

    /**
     * Marks an open annotation: annotationId goes back to exitAnnotationMethod in finishCall, and
     * type drives stackHasAnnotatedType.
     */
    private static class ActiveCall {
        long annotationId;
        int type;

        private ActiveCall(long annotationId, int type) {
            this.annotationId = annotationId;
            this.type = type;
        }
    }
}

/*
 * Runs a configured trigger's actions around an intercepted method. The list constructor sorts the
 * actions into pre-actions fired on entry, post-actions fired on exit, and interceptor contexts
 * that receive the enter and exit callbacks; the other constructor wraps a single interceptor with
 * no actions. On entry the pre-actions fire before the interceptors, and on normal or exceptional
 * exit the interceptors run before the post-actions, so the two sequences nest. Nothing fires
 * unless both this probe's enabled flag and TriggerManager.globalEnabled are set; with
 * ignoreRecursiveCalls a per-thread depth counter restricts firing to the outermost call.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.triggers.actions.Action;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.actions.ProbeTrigger;
import com.zendeno.agent.triggers.actions.ResetThreadStatusTrigger;
import com.zendeno.agent.triggers.actions.SetThreadStatusTrigger;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.List;

public class MethodTriggerProbe
implements InterceptorProbe {
    private Action[] preActions;
    private Action[] postActions;
    private ProbeInterceptorContext[] interceptors;
    private boolean ignoreRecursiveCalls;
    /**
     * Starts false; ProbeTrigger turns it on or off through setEnabled.
     */
    private boolean enabled;
    /**
     * Read as a CallDepth by enterOutermost and exitOutermost; being thread-local, each thread
     * counts its own nesting.
     */
    private ThreadLocal depthTracker = new CClosure(this);

    /**
     * Example: [A, marker, B] yields pre [A] and post [B]. A SetThreadStatusTrigger always goes to
     * pre and adds a ResetThreadStatusTrigger to post, wherever it appears. A ProbeTrigger adds
     * only its interceptor (skipped if null), and the marker itself is dropped.
     */
    public MethodTriggerProbe(List actionList, boolean bl) {
        this.ignoreRecursiveCalls = bl;
        List preActionList = new ArrayList();
        List postActionList = new ArrayList();
        List interceptorList = new ArrayList();
        // actions before the else marker run on method entry, the rest on exit
        boolean bl2 = true;
        for (int i = 0; i < actionList.size(); ++i) {
            Action action = (Action)actionList.get(i);
            if (action instanceof ProbeTrigger) {
                ProbeInterceptorContext interceptor = ((ProbeTrigger)action).getProbeWrapper();
                if (interceptor == null) continue;
                interceptorList.add(interceptor);
                continue;
            }
            if (action instanceof WaitForFinishAction) {
                bl2 = false;
                continue;
            }
            if (action instanceof SetThreadStatusTrigger) {
                preActionList.add(action);
                postActionList.add(new ResetThreadStatusTrigger());
                continue;
            }
            if (bl2) {
                preActionList.add(action);
                continue;
            }
            postActionList.add(action);
        }
        this.preActions = (Action[])preActionList.toArray(new Action[preActionList.size()]);
        this.postActions = (Action[])postActionList.toArray(new Action[postActionList.size()]);
        this.interceptors = (ProbeInterceptorContext[])interceptorList.toArray(new ProbeInterceptorContext[interceptorList.size()]);
    }

    /**
     * No actions are set up, only the given interceptor, so only the callbacks run.
     */
    public MethodTriggerProbe(ProbeInterceptorContext probeContext2, boolean bl) {
        this.ignoreRecursiveCalls = bl;
        this.interceptors = new ProbeInterceptorContext[]{probeContext2};
        this.preActions = new Action[0];
        this.postActions = new Action[0];
    }

    public void setEnabled(boolean bl) {
        this.enabled = bl;
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class clazz, String string, String string2, String string3, Object[] objectArray) {
        try {
            // The depth is updated before the enabled check, so entry and exit stay balanced even
            // if enabled changes while the call is running.
            if (!this.enterOutermost()) {
                return;
            }
            if (this.enabled && TriggerManager.globalEnabled) {
                int n;
                for (n = 0; n < this.preActions.length; ++n) {
                    this.preActions[n].fire();
                }
                for (n = 0; n < this.interceptors.length; ++n) {
                    this.interceptors[n].enterInterception(object, clazz, string, string2, string3, objectArray);
                }
            }
        }
        catch (Throwable throwable) {
            // Errors are handed to the handler rather than thrown into the instrumented method.
            AnnotationHandler.handleThrowable(throwable);
        }
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String string, String string2, String string3, Object object2) {
        try {
            if (!this.exitOutermost()) {
                return;
            }
            if (this.enabled && TriggerManager.globalEnabled) {
                int n;
                // The interceptors run before the post-actions, which is the reverse of the entry
                // order.
                for (n = 0; n < this.interceptors.length; ++n) {
                    this.interceptors[n].exitInterception(object, clazz, string, string2, string3, object2);
                }
                for (n = 0; n < this.postActions.length; ++n) {
                    this.postActions[n].fire();
                }
            }
        }
        catch (Throwable throwable) {
            AnnotationHandler.handleThrowable(throwable);
        }
    }

    // with recursion ignored, only the outermost call of a thread counts
    private boolean exitOutermost() {
        // Example: on a recursive return the depth goes from 2 to 1 and this returns false; the
        // outermost return goes from 1 to 0 and returns true.
        if (this.ignoreRecursiveCalls) {
            CallDepth callDepth = (CallDepth)this.depthTracker.get();
            --callDepth.depth;
            return callDepth.depth == 0;
        }
        return true;
    }

    private boolean enterOutermost() {
        if (this.ignoreRecursiveCalls) {
            CallDepth callDepth = (CallDepth)this.depthTracker.get();
            // Example: the first call on a thread moves the depth from 0 to 1 and fires; a nested
            // call moves it to 2 and is ignored.
            ++callDepth.depth;
            return callDepth.depth == 1;
        }
        return true;
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String string, String string2, String string3, Throwable throwable) {
        try {
            if (!this.exitOutermost()) {
                return;
            }
            // Mirrors interceptionExit but passes the thrown exception, and it still runs the
            // post-actions, so a SetThreadStatusTrigger's reset happens on both kinds of exit.
            if (this.enabled && TriggerManager.globalEnabled) {
                int n;
                for (n = 0; n < this.interceptors.length; ++n) {
                    this.interceptors[n].exitWithException(object, clazz, string, string2, string3, throwable);
                }
                for (n = 0; n < this.postActions.length; ++n) {
                    this.postActions[n].fire();
                }
            }
        }
        catch (Throwable throwable2) {
            AnnotationHandler.handleThrowable(throwable2);
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public ProbeMetaData getMetaData() {
        return null;
    }

    public ProbeInterceptorContext[] getInterceptors() {
        return this.interceptors;
    }

    /**
     * A mutable holder, so incrementing depth changes the stored object without calling set on the
     * ThreadLocal again.
     */
    static class CallDepth {
        int depth;
    }
}

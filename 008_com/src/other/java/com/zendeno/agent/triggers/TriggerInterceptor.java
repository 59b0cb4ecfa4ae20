/*
 * Runs a trigger's actions and probe contexts around one intercepted call. The constructor splits
 * the configured action list into entry actions, exit actions and probe contexts. The registry
 * then calls interceptionEnter and one of the two exit methods: entry runs actions before probes,
 * and exit runs probes before actions. A per-thread depth counter can limit this to the outermost
 * call of a recursive chain, and nothing runs unless both the local flag and
 * TriggerManager.globalEnabled are set.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.triggers.actions.ConfigNode;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.PlaceholderAction;
import com.zendeno.agent.triggers.actions.ThreadStatusAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.List;

public class TriggerInterceptor implements InterceptorProbe {
    /**
     * Holds the nesting depth in an object, so the ThreadLocal value can be changed in place
     * without calling set().
     */
    static class DepthCounter {
        int depth;
    }

    /**
     * Actions configured before the first WaitForFinishAction, plus every ThreadStatusAction
     * wherever it appears.
     */
    private ConfigNode[] enterTriggers;
    /**
     * Actions after the first WaitForFinishAction, plus one PlaceholderAction for each
     * ThreadStatusAction.
     */
    private ConfigNode[] exitTriggers;
    private boolean enabled;
    private ProbeInterceptorContext[] probes;
    private boolean ignoreRecursion;
    private ThreadLocal depthCounter = new ThreadLocal() {
        protected Object initialValue() {
            return new DepthCounter();
        }
    };

    /**
     * Example: [print, threadStatus, waitForFinish, sleep, invoke] gives enter [print,
     * threadStatus], exit [placeholder, sleep], and the invoke action's probe context when it is
     * non-null. The WaitForFinishAction itself is not kept; it only switches the remaining actions
     * to the exit list.
     */
    public TriggerInterceptor(List triggers, boolean ignoreRecursion) {
        this.ignoreRecursion = ignoreRecursion;
        List enterList = new ArrayList();
        List exitList = new ArrayList();
        List probeList = new ArrayList();
        boolean enter = true;
        for (int i = 0; i < triggers.size(); i++) {
            ConfigNode a = (ConfigNode)triggers.get(i);
            if (a instanceof InvokeInterceptorAction) {
                ProbeInterceptorContext probe = ((InvokeInterceptorAction)a).getProbeContext();
                if (probe != null) probeList.add(probe);
            } else if (a instanceof WaitForFinishAction) {
                enter = false;
            } else if (a instanceof ThreadStatusAction) {
                enterList.add(a);
                exitList.add(new PlaceholderAction());
            } else if (enter) {
                enterList.add(a);
            } else {
                exitList.add(a);
            }
        }
        enterTriggers = (ConfigNode[])enterList.toArray(new ConfigNode[enterList.size()]);
        exitTriggers = (ConfigNode[])exitList.toArray(new ConfigNode[exitList.size()]);
        probes = (ProbeInterceptorContext[])probeList.toArray(new ProbeInterceptorContext[probeList.size()]);
    }

    /**
     * Used for custom probes: this form has no actions and a single probe context.
     */
    public TriggerInterceptor(ProbeInterceptorContext probe, boolean ignoreRecursion) {
        this.ignoreRecursion = ignoreRecursion;
        probes = new ProbeInterceptorContext[] {probe};
        enterTriggers = new ConfigNode[0];
        exitTriggers = new ConfigNode[0];
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object instance,
                                  Class clazz, String methodOrFieldName, String interceptorId,
                                  String signature, Object[] parameters) {
        try {
            // The depth is counted before the enabled checks, so enter and exit stay balanced
            // while the trigger is disabled; the counter would drift if the trigger were switched
            // on between an enter and its exit.
            if (!enterCall()) return;

            if (!enabled || !TriggerManager.globalEnabled) return;
            for (int i = 0; i < enterTriggers.length; i++) {
                enterTriggers[i].execute();
            }
            for (int i = 0; i < probes.length; i++) {
                probes[i].enterInterception(instance, clazz, methodOrFieldName, interceptorId, signature, parameters);
            }
        } catch (Throwable ex) {
            AnnotationHandler.handleThrowable(ex);
        }
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object instance,
                                 Class clazz, String methodOrFieldName, String interceptorId,
                                 String signature, Object returnValue) {
        try {
            if (!exitCall()) return;

            if (!enabled || !TriggerManager.globalEnabled) return;
            for (int i = 0; i < probes.length; i++) {
                probes[i].exitInterception(instance, clazz, methodOrFieldName, interceptorId, signature, returnValue);
            }
            for (int i = 0; i < exitTriggers.length; i++) {
                exitTriggers[i].execute();
            }
        } catch (Throwable ex) {
            AnnotationHandler.handleThrowable(ex);
        }
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object instance,
                                          Class clazz, String methodOrFieldName, String interceptorId,
                                          String signature, Throwable exception) {
        try {
            if (!exitCall()) return;

            if (!enabled || !TriggerManager.globalEnabled) return;
            for (int i = 0; i < probes.length; i++) {
                probes[i].exitWithException(instance, clazz, methodOrFieldName, interceptorId, signature, exception);
            }
            for (int i = 0; i < exitTriggers.length; i++) {
                exitTriggers[i].execute();
            }
        } catch (Throwable ex) {
            AnnotationHandler.handleThrowable(ex);
        }
    }

    /**
     * With ignoreRecursion, this returns true only when the depth drops back to 0. Example:
     * entries reach depths 1 and 2, and the exits then give 1 (false) and 0 (true).
     */
    private boolean exitCall() {
        if (ignoreRecursion) {
            DepthCounter counter = (DepthCounter)depthCounter.get();
            counter.depth--;
            return counter.depth == 0;
        }
        return true;
    }

    /**
     * With ignoreRecursion, only the outermost call on this thread passes, because the depth
     * becomes 1. Without it, every call passes.
     */
    private boolean enterCall() {
        if (ignoreRecursion) {
            DepthCounter counter = (DepthCounter)depthCounter.get();
            counter.depth++;
            return (counter.depth == 1);
        }
        return true;
    }

    public ProbeInterceptorContext[] getProbes() {
        return probes;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public ProbeMetaData getMetaData() {
        return null;
    }

}

/*
 * Runs the actions configured for one method trigger around each intercepted call. The constructor
 * splits the action list into three parts: actions run on method entry, actions run on exit, and
 * delegate probes that receive the call's entry and exit events. Each interception callback first
 * updates a per-thread call depth, then acts only when this chain and the global switch in
 * TriggerManager are both enabled. Entry runs the actions before the delegates, and both exit
 * callbacks reverse that order. Any throwable is handed to ProbeHandler, so it does not reach the
 * instrumented method.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.intercept.ProbeDelegate;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.ResetThreadStatusAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.util.CallDepthCounter;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.List;

public class InterceptionActionChain implements InterceptorProbe
{
    /**
     * Both lists are fixed at construction; a WaitForFinishAction is never stored in either, it
     * only marks where the entry list ends.
     */
    private TriggerAction[] enterActions, exitActions;
    private ProbeDelegate[] chainedInterceptorContexts;
    private boolean ignoreRecursiveCalls, enabled;
    /**
     * Holds one depth counter per thread for this chain, consulted only when recursive calls are
     * ignored.
     */
    private ThreadLocal enterCount = new ThreadLocal() {
        protected Object initialValue() {
            return new CallDepthCounter();
        }
    };

    public InterceptionActionChain(List actions, boolean ignoreRecursiveCalls) {
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
        
        List l1 = new ArrayList();
        List l2 = new ArrayList();
        List chainedInterceptorContexts = new ArrayList();
        // Actions go to the entry list until a WaitForFinishAction is seen, then to the exit list;
        // for example [A, OverrideThreadStatus, WaitForFinish, B] yields entry [A,
        // OverrideThreadStatus] and exit [ResetThreadStatus, B].
        boolean beforeFinish = true;
        for (int i = 0; i < actions.size(); i++) {
            TriggerAction action = (TriggerAction)actions.get(i);
            if (action instanceof InvokeInterceptorAction) {
                ProbeDelegate t = ((InvokeInterceptorAction)action).getInstrumentationTarget();
                // Interceptor actions without a target are dropped; the others become delegates
                // and never run as plain actions.
                if (t != null) {
                    chainedInterceptorContexts.add(t);
                }
            } else if (action instanceof WaitForFinishAction) {
                beforeFinish = false;
            } else if (action instanceof OverrideThreadStatusAction) {
                // A status override always runs on entry, wherever it stands in the list, and a
                // matching reset is queued on the exit side at the point it was seen, so the exit
                // side undoes it.
                l1.add(action);
                l2.add(new ResetThreadStatusAction());
            } else {
                if (beforeFinish) {
                    l1.add(action);
                } else {
                    l2.add(action);
                }
            }
        }
        enterActions = (TriggerAction[])l1.toArray(new TriggerAction[l1.size()]);
        exitActions = (TriggerAction[])l2.toArray(new TriggerAction[l2.size()]);
        this.chainedInterceptorContexts = (ProbeDelegate[])chainedInterceptorContexts.toArray(
            new ProbeDelegate[chainedInterceptorContexts.size()]);
    }

    /**
     * Builds a chain with no actions whose only job is to forward entry and exit events to one
     * interceptor context, as TriggerInterceptor does for custom probes.
     */
    public InterceptionActionChain(InterceptorContextImpl chainedInterceptorContext, boolean flag) {
        ignoreRecursiveCalls = flag;
        chainedInterceptorContexts = new InterceptorContextImpl[] { chainedInterceptorContext };
        enterActions = new TriggerAction[0];
        exitActions = new TriggerAction[0];
    }

    /**
     * Chains start disabled because the field defaults to false, so nothing runs until this is
     * called with true.
     */
    public void setEnabled(boolean flag) { enabled = flag; }
    
    public void interceptionEnter(InterceptorContext interceptorContext, Object obj, Class theClass, 
            String s, String method, String descriptor, Object[] params) {
        try {
            // Depth is tracked before the enabled check, so enabling or disabling the chain in the
            // middle of a call leaves entry and exit counts balanced.
            if (!checkEnter()) {
                return;
            }
            
            if (enabled && TriggerManager.globalEnabled) {
                for (int i = 0; i < enterActions.length; i++) {
                    enterActions[i].execute();
                }
                for (int i = 0; i < chainedInterceptorContexts.length; i++) {
                    chainedInterceptorContexts[i].interceptEnter(obj, theClass, s, method, descriptor, params);
                }
            }
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }
    
    public void interceptionExit(InterceptorContext interceptorContext, Object obj, Class theClass, 
            String s, String method, String descriptor, Object returnValue) {
        try {
            if (!checkExit()) {
                return;
            }
            
            if (enabled && TriggerManager.globalEnabled) {
                // Delegates see the exit before the exit actions run, the reverse of the entry
                // order.
                for (int i = 0; i < chainedInterceptorContexts.length; i++) {
                    chainedInterceptorContexts[i].interceptExit(obj, theClass, s, method, 
                        descriptor, returnValue);
                }
                for (int i = 0; i < exitActions.length; i++) {
                    exitActions[i].execute();
                }
            }
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }
    
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object obj, Class theClass, 
            String s, String method, String descriptor, Throwable throwable) {
        try {
            if (!checkExit()) {
                return;
            }
            if (enabled && TriggerManager.globalEnabled) {
                for (int i = 0; i < chainedInterceptorContexts.length; i++) {
                    chainedInterceptorContexts[i].interceptExceptionExit(obj, theClass, s, method, 
                        descriptor, throwable);
                }
                for (int i = 0; i < exitActions.length; i++) {
                    exitActions[i].execute();
                }
            }
        } catch (Throwable throwable1) {
            ProbeHandler.handleThrowable(throwable1);
        }
    }
    
    /**
     * Decrements the per-thread depth and reports true only when the outermost call exits; when A
     * calls A, the depth goes 1 then 2 on entry and 1 then 0 on exit, so only the outer exit
     * fires.
     */
    private boolean checkExit() {
        if (ignoreRecursiveCalls) {
            CallDepthCounter counter = (CallDepthCounter)enterCount.get();
            counter.depth--;
            return counter.depth == 0;
        } else {
            return true;
        }
    }
    
    /**
     * Increments the per-thread depth and reports true only for the outermost entry, when the
     * depth becomes 1.
     */
    private boolean checkEnter() {
        if (ignoreRecursiveCalls) {
            CallDepthCounter counter = (CallDepthCounter)enterCount.get();
            counter.depth++;
            return counter.depth == 1;
        } else {
            return true;
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public ProbeMetaData getMetaData() {
        return null;
    }
}

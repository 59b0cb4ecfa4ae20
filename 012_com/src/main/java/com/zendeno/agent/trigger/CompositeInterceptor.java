/*
 * Bundles the actions of one method-invocation trigger into a single interceptor. The constructor
 * sorts the configured action list into actions run on entry, actions run on exit, and nested
 * interceptors, and the enter and exit callbacks replay them. On entry the before-actions run
 * first and then each nested interceptor's enter. On a normal or exceptional exit the nested
 * interceptors' exits run first and then the after-actions, so the actions bracket the nested
 * interceptors. When recursive calls are ignored, a per-thread depth counter lets only the
 * outermost entry and its matching exit fire, and exceptions from actions or interceptors are
 * swallowed so they never reach the intercepted method.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.trigger.action.InterceptorAction;
import com.zendeno.agent.trigger.action.NoOpAction;
import com.zendeno.agent.trigger.action.ResetThreadStatusAction;
import com.zendeno.agent.trigger.action.ThreadStatusAction;
import com.zendeno.agent.trigger.action.TriggerAction;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.List;

public class CompositeInterceptor extends Interceptor {
    
    /**
     * Mutable per-thread count of how many intercepted frames of this chain are open; a holder
     * object lets the ThreadLocal value be changed in place.
     */
    static class CallDepth {
        int depth;
    }

    private TriggerAction[] beforeActions;
    private TriggerAction[] afterActions;
    private Interceptor[] interceptors;
    
    private boolean ignoreRecursiveCalls;
    
    /**
     * Gives each thread its own CallDepth starting at 0; only read when ignoreRecursiveCalls is
     * true.
     */
    private ThreadLocal depthTracker = new ThreadLocal() {
        protected Object initialValue() {
            return new CallDepth();
        }
    };

    /**
     * Actions are classified in list order. An InterceptorAction contributes its interceptor
     * wherever it sits, and null interceptors are dropped. A NoOpAction is not kept but sends all
     * later plain actions to the exit side. A ThreadStatusAction stays on the entry side and
     * queues a ResetThreadStatusAction on the exit side at that point. Example: [message A, thread
     * status T, wait marker, message B] gives before=[A, T] and after=[reset, B].
     */
    public CompositeInterceptor(List actions, boolean ignoreRecursiveCalls) {
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
        List before = new ArrayList();
        List after = new ArrayList();
        List interceptors = new ArrayList();
        // actions following a wait-for-finish marker run when the method exits
        boolean beforeSide = true;
        for (int i = 0; i < actions.size(); i++) {
            TriggerAction action = (TriggerAction) actions.get(i);
            if (action instanceof InterceptorAction) {
                Interceptor interceptor = ((InterceptorAction)action).getInterceptor();
                if (interceptor != null) {
                    interceptors.add(interceptor);
                }  
            } else if (action instanceof NoOpAction) {
                beforeSide = false;
            } else if (action instanceof ThreadStatusAction) {
                before.add(action);
                after.add(new ResetThreadStatusAction());
            } else if (beforeSide) {
                before.add(action);
            } else {
                after.add(action);
            }
        }
        // The three arrays are fixed after construction; the callbacks only read them.
        beforeActions = (TriggerAction[]) before.toArray(new TriggerAction[before.size()]);
        afterActions = (TriggerAction[]) after.toArray(new TriggerAction[after.size()]);
        this.interceptors = (Interceptor[]) interceptors.toArray(new Interceptor[interceptors.size()]);
    }

    /**
     * Acts only when incrementDepth reports the outermost frame; an exception stops the remaining
     * actions and interceptors for this call and is not rethrown.
     */
    public void interceptionEnter(Object instance, String className, String methodName, String methodDesc, Object[] arguments) {
        try {
            if (incrementDepth()) {
                for (int i = 0; i < beforeActions.length; i++) {
                    beforeActions[i].execute();
                }
                for (int i = 0; i < interceptors.length; i++) {
                    interceptors[i].interceptionEnter(instance, className, methodName, methodDesc, arguments);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs in the reverse of entry order: nested interceptors see the exit before the
     * after-actions run, so a thread status reset comes after them.
     */
    public void interceptionExit(Object instance, String className, String methodName, String methodDesc, Object returnValue) {
        try {
            if (decrementDepth()) {
                for (int i = 0; i < interceptors.length; i++) {
                    interceptors[i].interceptionExit(instance, className, methodName, methodDesc, returnValue);
                }
                for (int i = 0; i < afterActions.length; i++) {
                    afterActions[i].execute();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as interceptionExit but forwards the throwable, so after-actions run whether the method
     * returned or threw.
     */
    public void interceptionExceptionExit(Object instance, String className, String methodName, String methodDesc, Throwable throwable) {
        try {
            if (decrementDepth()) {
                for (int i = 0; i < interceptors.length; i++) {
                    interceptors[i].interceptionExceptionExit(instance, className, methodName, methodDesc, throwable);
                }
                for (int i = 0; i < afterActions.length; i++) {
                    afterActions[i].execute();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With recursion ignored, returns true only when the counter falls back to 0. Example: enter,
     * enter, exit, exit gives depths 1, 2, 1, 0, so only the last exit fires.
     */
    private boolean decrementDepth() {
        if (ignoreRecursiveCalls) {
            CallDepth callDepth = (CallDepth) depthTracker.get();
            callDepth.depth--;
            return callDepth.depth == 0;
        } else {
            return true;
        }
    }

    /**
     * With recursion ignored, returns true only on the step from 0 to 1, the outermost entry on
     * this thread; otherwise every entry counts.
     */
    private boolean incrementDepth() {
        if (ignoreRecursiveCalls) {
            CallDepth callDepth = (CallDepth) depthTracker.get();
            callDepth.depth++;
            return callDepth.depth == 1;
        } else {
            return true;
        }
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public String getInterceptionDescription() {
        return null;
    }

}

/*
 * Runs configured trigger actions around an instrumented method. The constructor sorts the action
 * list into enter actions, exit actions and interceptor targets, and methodEnter, methodExit and
 * methodException execute them. When recursive calls are ignored, a per-thread counter rises on
 * enter and falls on exit, so each enter must be paired with one exit or exception call on the
 * same thread. Nothing runs unless both the chain's enabled flag and TriggerManager.globalEnabled
 * are set. A Throwable from an action or target goes to ProbeHandler.handleThrowable instead of
 * reaching the instrumented method.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.ResetThreadStatusAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.util.RecursionCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains a group of actions and executes them on method enter and method exit.
 */
public class TriggerActionChain {
    /**
     * Receives the raw method events with their arguments, return value or exception; instances
     * come from the InvokeInterceptorAction entries of the action list.
     */
    public interface ActionChainTarget {
        void methodEnter(Class clazz, MethodIdentifier methodSignature, Object thiz, Object[] objects);

        void methodExit(Class clazz, MethodIdentifier methodSignature, Object returnValue);

        void methodException(Class clazz, MethodIdentifier methodSignature, Throwable e);
    }

    /**
     * The actions to execute on method enter.
     */
    private TriggerAction[] enterActions;

    /**
     * The actions to execute on method exit.
     */
    private TriggerAction[] exitActions;

    private ActionChainTarget[] chainTargets;

    /**
     * Indicates whether recursive method invocations should be ignored.
     */
    private boolean ignoreRecursiveCalls;

    /**
     * Indicates if the trigger has been enabled.
     */
    private boolean enabled;

    /**
     * Per-thread nesting depth of calls into this chain, used only when ignoreRecursiveCalls is
     * set.
     */
    private ThreadLocal<RecursionCounter> enterCount = ThreadSupportProvider.getSupport().createThreadLocal(
            RecursionCounter::new);

    public TriggerActionChain(List<TriggerAction> triggerActions, boolean ignoreRecursiveCalls) {
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;

        List<TriggerAction> enterAlist = new ArrayList<TriggerAction>();
        List<TriggerAction> exitAlist = new ArrayList<TriggerAction>();
        List<ActionChainTarget> targetAlist = new ArrayList<ActionChainTarget>();
        // Actions before the first WaitForFinishAction go to enter and later ones go to exit; the
        // WaitForFinishAction is only a marker and is not kept. Example: [A, waitForFinish, B]
        // gives enter [A] and exit [B].
        boolean enter = true;
        for (TriggerAction action : triggerActions) {
            // Interceptor actions become targets and are not executed as actions; one whose target
            // is null is dropped.
            if (action instanceof InvokeInterceptorAction) {
                ActionChainTarget actionChainTarget = ((InvokeInterceptorAction) action).getActionChainTarget();
                if (actionChainTarget != null) {
                    targetAlist.add(actionChainTarget);
                }
                continue;
            }

            if (action instanceof WaitForFinishAction) {
                enter = false;
                continue;
            }

            // The thread status override is reset on method exit
            if (action instanceof OverrideThreadStatusAction) {
                enterAlist.add(action);
                exitAlist.add(new ResetThreadStatusAction());
                continue;
            }

            if (enter) {
                enterAlist.add(action);
            } else {
                exitAlist.add(action);
            }
        }
        this.enterActions = enterAlist.toArray(new TriggerAction[0]);
        this.exitActions = exitAlist.toArray(new TriggerAction[0]);
        this.chainTargets = targetAlist.toArray(new ActionChainTarget[0]);
    }

    /**
     * Arms the trigger.
     */
    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void methodEnter(Class clazz, MethodIdentifier methodSignature, Object thiz, Object[] objects) {
        try {
            // The counter check comes before the enabled check, so depth is counted even while
            // disabled and stays balanced with checkExit.
            if (!checkEnter()) {
                return;
            }

            if (!enabled || !TriggerManager.globalEnabled) {
                return;
            }

            for (TriggerAction enterAction : enterActions) {
                enterAction.execute();
            }

            for (ActionChainTarget chainTarget : chainTargets) {
                chainTarget.methodEnter(clazz, methodSignature, thiz, objects);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public void methodExit(Class clazz, MethodIdentifier methodSignature, Object returnValue) {
        try {
            if (!checkExit()) {
                return;
            }

            if (!enabled || !TriggerManager.globalEnabled) {
                return;
            }

            // On exit the order is the reverse of enter: targets are notified first and exit
            // actions run after.
            for (ActionChainTarget chainTarget : chainTargets) {
                chainTarget.methodExit(clazz, methodSignature, returnValue);
            }

            for (TriggerAction exitAction : exitActions) {
                exitAction.execute();
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public void methodException(Class clazz, MethodIdentifier methodSignature, Throwable e) {
        try {
            // An exception exit decrements the counter and runs the same exit actions as a normal
            // return.
            if (!checkExit()) {
                return;
            }

            if (!enabled || !TriggerManager.globalEnabled) {
                return;
            }

            for (ActionChainTarget chainTarget : chainTargets) {
                chainTarget.methodException(clazz, methodSignature, e);
            }

            for (TriggerAction exitAction : exitActions) {
                exitAction.execute();
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Decrements the depth and allows actions only when it returns to zero, which is when the
     * outermost call leaves. Example: enter, nested enter, nested exit gives depths 1, 2, 1, so
     * the nested exit is skipped.
     */
    private boolean checkExit() {
        if (ignoreRecursiveCalls) {
            RecursionCounter counter = enterCount.get();
            counter.id--;
            if (counter.id != 0) {
                // recursive call, don't execute actions.
                return false;
            }
        }

        return true;
    }

    /**
     * Increments the depth and allows actions only for the outermost call, where the depth becomes
     * 1.
     */
    private boolean checkEnter() {
        if (ignoreRecursiveCalls) {
            RecursionCounter counter = enterCount.get();
            counter.id++;
            if (counter.id != 1) {
                // recursive call, ignore.
                return false;
            }
        }

        return true;
    }
}

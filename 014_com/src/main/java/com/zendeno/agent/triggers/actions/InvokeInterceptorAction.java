/*
 * Base for actions that act at method entry and exit through a chain target rather than in
 * execute, which does nothing here; subclasses supply the target, and the action reports itself as
 * top-level only.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerActionChain;

public abstract class InvokeInterceptorAction extends TriggerAction {
    private TriggerActionChain.ActionChainTarget actionChainTarget;

    protected InvokeInterceptorAction(TriggerActionChain.ActionChainTarget actionChainTarget) {
        this.actionChainTarget = actionChainTarget;
    }

    public void execute() {
        // intentionally empty
    }

    public TriggerActionChain.ActionChainTarget getActionChainTarget() {
        return actionChainTarget;
    }

    public boolean isTopLevelOnly()
    {
        return true;
    }
}

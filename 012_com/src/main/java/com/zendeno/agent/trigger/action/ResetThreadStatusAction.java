/*
 * Deferred trigger action that calls Agent.resetOverrideThreadStatus, the counterpart of
 * ThreadStatusAction's setter.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.Agent;

public class ResetThreadStatusAction extends TriggerAction {

    public ResetThreadStatusAction() {
    }

    public void execute() {
        Agent.resetOverrideThreadStatus();
    }
    
    public boolean isDeferred() {
        return true;
    }
}

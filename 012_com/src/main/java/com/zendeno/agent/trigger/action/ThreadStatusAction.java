package com.zendeno.agent.trigger.action;

import com.zendeno.agent.Agent;
import com.zendeno.agent.trigger.config.AgentConfig;

/**
 * Sets an override thread status on the agent and is reported as deferred rather than run
 * immediately.
 */
public class ThreadStatusAction extends TriggerAction {
    private int threadStatus;
    
    public ThreadStatusAction(AgentConfig config) {
        threadStatus = config.getInt("threadStatus");
    }

    public void execute() {
        Agent.setOverrideThreadStatus(threadStatus);
    }
    
    public boolean isDeferred() {
        return true;
    }
}

/*
 * Deferred trigger action that passes the integer "threadStatus" config value to
 * Agent.setOverrideThreadStatus on each run; ResetThreadStatusAction calls the matching reset.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class ThreadStatusAction extends TriggerAction {
    private int threadStatus;
    
    public ThreadStatusAction(ConfigElement config) {
        threadStatus = config.getInt("threadStatus");
    }

    public void execute() {
        Agent.setOverrideThreadStatus(threadStatus);
    }
    
    public boolean isDeferred() {
        return true;
    }
}

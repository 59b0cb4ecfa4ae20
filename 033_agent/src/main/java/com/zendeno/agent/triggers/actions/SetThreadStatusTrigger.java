/*
 * Each time it fires, sets a fixed thread status as the agent's override. The status is read once,
 * at construction, from the threadStatus attribute.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;

public class SetThreadStatusTrigger extends Action {
    private int threadStatus;

    public SetThreadStatusTrigger(ConfigElement config) {
        threadStatus = config.getInt(ConfigUtil.THREAD_STATUS);
    }

    public void fire() {
        Agent.setOverrideThreadStatus(threadStatus);
    }

    public boolean isActive() {
        return true;
    }
}

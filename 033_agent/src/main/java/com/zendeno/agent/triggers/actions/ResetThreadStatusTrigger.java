/*
 * Each time it fires, clears the agent's thread status override.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;

public class ResetThreadStatusTrigger extends Action {
    public void fire() {
        Agent.resetOverrideThreadStatus();
    }

    public boolean isActive() {
        return true;
    }
}

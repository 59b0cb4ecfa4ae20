/*
 * Action that clears the agent's thread status override and reports itself as top-level only.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;

public class ResetThreadStatusAction extends TriggerAction
{
    public void execute() {
        Agent.resetOverrideThreadStatus();
    }

    public boolean isTopLevelOnly()
    {
        return true;
    }
}

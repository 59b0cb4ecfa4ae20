/*
 * Action that sets the agent's thread status override to the integer from the threadStatus
 * attribute, and reports itself as top-level only.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class OverrideThreadStatusAction extends TriggerAction
{
    private int threadStatus;

    public OverrideThreadStatusAction(XMLElement action)
    {
        threadStatus = action.getIntAttribute("threadStatus");
    }

    public void execute() {
        Agent.setOverrideThreadStatus(threadStatus);
    }

    public boolean isTopLevelOnly()
    {
        return true;
    }
}

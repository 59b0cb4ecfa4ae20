/*
 * Trigger action with no settings that asks the controller for a thread dump when executed.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class TriggerThreadDumpAction extends TriggerAction
{

    public TriggerThreadDumpAction()
    {
    }

    public void execute()
    {
        ControllerImpl.triggerThreadDump();
    }

}

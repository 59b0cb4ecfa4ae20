package com.zendeno.agent.triggers.actions;

/**
 * Trigger action that does nothing when executed and may appear only at the top level.
 */
public class WaitForFinishAction extends TriggerAction
{

    public WaitForFinishAction()
    {
    }

    public void execute()
    {
    }

	public boolean isTopLevelOnly()
    {
        return true;
    }

}

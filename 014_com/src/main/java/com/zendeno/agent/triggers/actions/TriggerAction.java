package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.data.AgentDataInput;
import com.zendeno.agent.data.AgentDataOutput;

import java.io.IOException;

/**
 * Base of all trigger actions; read and write do nothing unless a subclass overrides them.
 */
public abstract class TriggerAction
{
    public TriggerAction()
    {
    }

    public abstract void execute();

    /**
     * True marks an action that may appear only at the top level of a trigger.
     */
    public boolean isTopLevelOnly()
    {
        return false;
    }

    public void read(AgentDataInput input) throws IOException
    {
    }

    public void write(AgentDataOutput output, int version) throws IOException
    {
    }

}

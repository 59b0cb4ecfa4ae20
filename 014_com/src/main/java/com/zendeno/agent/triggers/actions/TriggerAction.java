/*
 * Abstract base for trigger actions. Subclasses supply execute. By default an action may appear
 * below the top level and reads or writes no serialized data, so subclasses without stored state
 * need no overrides.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public abstract class TriggerAction extends Action
{
    public TriggerAction()
    {
    }

    public abstract void execute();

    public boolean isTopLevelOnly()
    {
        return false;
    }

    public void read(DataReader input) throws IOException
    {
    }

    public void write(AgentDataOutput output, int version) throws IOException
    {
    }

}

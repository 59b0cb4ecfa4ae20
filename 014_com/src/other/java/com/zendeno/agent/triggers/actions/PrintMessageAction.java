/*
 * Action that prints the message attribute, read once at construction, as one line to the trigger
 * log's output each time it runs.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class PrintMessageAction extends TriggerAction
{
    private String message;

    public PrintMessageAction(XMLElement action)
    {
        message = action.getStringAttribute("message");
    }

    public void execute()
    {
        TriggerLog.out.println(message);
    }
}

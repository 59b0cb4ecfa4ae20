/*
 * Trigger action with no settings that stops the call tracer through the controller when executed.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class StopCallTracerAction extends TriggerAction
{
    public StopCallTracerAction()
    {
    }

    public void execute()
    {
        ControllerImpl.stopCallTracer();
    }

}

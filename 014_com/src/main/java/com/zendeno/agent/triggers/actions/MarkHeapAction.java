/*
 * Action that calls the controller's heap mark when it runs.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class MarkHeapAction extends TriggerAction {
    public void execute()
    {
        ControllerImpl.markHeap();
    }
}

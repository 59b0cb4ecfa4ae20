/*
 * Action that requests garbage collection with System.gc, in both normal and immediate execution.
 */
package com.zendeno.agent.triggers.actions;

public class RunGcAction extends TriggerAction implements ImmediateAction
{
    public void execute()
    {
        executeImmediate();
    }

    public void executeImmediate()
    {
        System.gc();
    }
}

/*
 * A deferred trigger action whose execute method does nothing.
 */
package com.zendeno.agent.trigger.action;

public class NoOpAction extends TriggerAction {

    public void execute() {
    }
    
    public boolean isDeferred() {
        return true;
    }
}

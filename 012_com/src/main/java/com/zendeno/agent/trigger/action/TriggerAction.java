package com.zendeno.agent.trigger.action;

/**
 * A trigger action.
 */
public abstract class TriggerAction {
    /**
     * Performs the action; subclasses define what it does.
     */
    public abstract void execute();
    
    /**
     * Whether the action is deferred rather than run immediately.
     */
    public boolean isDeferred() {
        return false;
    }
}

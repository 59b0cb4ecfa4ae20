package com.zendeno.integrations.listeners;

/**
 * Action run when its owner triggers the callback.
 */
public interface ActionCallback {
    
    /**
     * Runs the callback's action.
     */
    void execute();
}

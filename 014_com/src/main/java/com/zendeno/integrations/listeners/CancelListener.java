package com.zendeno.integrations.listeners;

/**
 * Receives the message passed when the current operation is canceled.
 */
public interface CancelListener {
    
    /**
     * Called when the current operation is canceled.
     *
     * @param message the message
     */
    void canceled(String message);
}

package com.zendeno.integrations.listeners;

/**
 * Receives a message as a plain string.
 */
public interface MessageListener {

    /**
     * Called with a message.
     *
     * @param message the message
     */
    void onMessage(String message);
}

package com.zendeno.frontend.attach;

/**
 * A listener that receives text messages.
 */
public interface MessageListener {
    /**
     * Called when a message was received.
     *
     * @param message the message
     */
    void accept(String message);
}

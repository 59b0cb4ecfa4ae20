package com.zendeno.core.model.handler;

/**
 * Holds the event handler that live connections share.
 */
public final class DefaultEventHandler {

    private static final EventHandler shared = new EventHandler();

    private DefaultEventHandler() {
    }

    public static EventHandler create() {
        return shared;
    }
}

package com.zendeno.core.model.handler;

/**
 * Handler of the events a connection receives from outside the agent protocol, such as the call
 * stacks a browser plugin reports. Each connection makes its own with createEventHandler; a live
 * connection shares the default one (DefaultEventHandler.create).
 */
public class EventHandler {
}

/*
 * Carries one notification from an agent connection to an AgentListener: its kind and, for some
 * kinds, a message payload. AgentConnection sends its retry, timeout, unknown host and error
 * events with a null payload, while SnapshotSession reads the payload of DATA_AVAILABLE.
 */
package com.zendeno.core.comm;

import java.util.EventObject;

public class Event extends EventObject {
    private AgentEventType type;
    private MessagePayload payload;

    public Event(Object source, AgentEventType type, MessagePayload payload) {
        super(source);
        this.type = type;
        this.payload = payload;
    }

    public AgentEventType getType() {
        return this.type;
    }

    public MessagePayload getPayload() {
        return this.payload;
    }

    public String toString() {
        // Shows only the payload's class, not its contents, and leaves it out when null.
        return "AgentComEvent: " + this.type + (this.payload == null ? "" : ", data: " + this.payload.getClass());
    }

    public enum AgentEventType {
        UNRECOVERABLE_ERROR,
        CONNECTION_ESTABLISHED,
        CONNECTION_LOST,
        DATA_AVAILABLE,
        RETRYING,
        UNKNOWN_HOST,
        TIMED_OUT,
        INVALID_LICENSE,
        WRONG_LIBRARY_VERSION,
        INVALID_LIBRARY_VERSION_ANSWER
    }
}

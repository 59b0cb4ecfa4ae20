package com.zendeno.agent.probe.event;

/**
 * The type of custom event.
 */
public class EventType {
    public static final EventType DURATION_ONLY = new EventType("duration only", 0);
    public static final EventType THROUGHPUT = new EventType("throughput", 1);
    public static final EventType FLEXIBLE = new EventType("flexible", 2);

    private String description;
    private int code;

    /**
     * The constructor is private, so these three instances are the only ones, and create compares
     * them by identity.
     */
    private EventType(String description, int code) {
        this.description = description;
        this.code = code;
    }

    /**
     * The code written to the snapshot and protocol streams, in declaration order starting at 0.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns null for a code no type has.
     */
    public static EventType fromCode(int code) {
        if (code == DURATION_ONLY.code) {
            return DURATION_ONLY;
        } else if (code == THROUGHPUT.code) {
            return THROUGHPUT;
        } else if (code == FLEXIBLE.code) {
            return FLEXIBLE;
        }
        return null;
    }

    public String toString() {
        return description;
    }
}

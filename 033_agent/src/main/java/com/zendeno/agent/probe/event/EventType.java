package com.zendeno.agent.probe.event;

/**
 * The type of custom event.
 */
public class EventType {
    public static final EventType DURATION_ONLY = new EventType("duration only");
    public static final EventType THROUGHPUT = new EventType("throughput");
    public static final EventType FLEXIBLE = new EventType("flexible");

    private String description;

    /**
     * The constructor is private, so these three instances are the only ones, and create compares
     * them by identity.
     */
    private EventType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}

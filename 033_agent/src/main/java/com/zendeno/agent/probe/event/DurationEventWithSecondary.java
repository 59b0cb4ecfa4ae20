/*
 * Duration event that stores the secondary events which the base class discards.
 */
package com.zendeno.agent.probe.event;

/**
 * A duration event with secondary data.
 */
public class DurationEventWithSecondary extends DurationEvent {
    /**
     * Null until set; write then sends a count of 0.
     */
    private SecondaryEvent[] secondaryEvents;

    public DurationEventWithSecondary(int type) {
        super(type);
    }

    public SecondaryEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    public CustomEvent setSecondaryEvents(SecondaryEvent[] secondaryEvents) {
        this.secondaryEvents = secondaryEvents;
        return this;
    }
}

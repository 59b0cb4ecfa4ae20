/*
 * Identified event that stores the secondary events which the base class discards.
 */
package com.zendeno.agent.probe.event;

/**
 * An event with secondary data.
 */
public class IdentifiedEventWithSecondary extends IdentifiedEvent {
    /**
     * Null until set, in which case write sends a count of 0.
     */
    private SecondaryEvent[] secondaryEvents;

    public IdentifiedEventWithSecondary(int type) {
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

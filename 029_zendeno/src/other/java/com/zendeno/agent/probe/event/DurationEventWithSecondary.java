/*
 * Duration event that keeps its secondary events, which the base class discards, so readFields
 * stores them and writeEvent writes them back.
 */
package com.zendeno.agent.probe.event;

public class DurationEventWithSecondary extends DurationProbeEvent {

    private SecondaryEvent[] secondaryEvents;

    public DurationEventWithSecondary(int descriptor) {
        super(descriptor);
    }

    public SecondaryEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    public BaseProbeEvent setSecondaryEvents(SecondaryEvent[] secondaryEvents) {
        this.secondaryEvents = secondaryEvents;
        return this;
    }
}

/*
 * Payload event that stores its secondary events, which the base class discards, so they survive
 * readFields and writeEvent; PayloadProbeEvent.create picks it for duration-only descriptors with
 * secondary payloads.
 */
package com.zendeno.agent.probe.event;

public class PayloadDurationEventWithSecondary extends PayloadProbeEvent {

    private SecondaryEvent[] secondaryEvents;

    public PayloadDurationEventWithSecondary(int descriptor) {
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

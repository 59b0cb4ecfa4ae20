/*
 * Payload event that also stores secondary events; create returns it for duration-only events with
 * secondary data when reentrance checking is requested.
 */
package com.zendeno.agent.probe.events;

public class PayloadArrayProbeEvent extends PayloadProbeEvent {
    private SecondaryProbeEvent[] secondary;

    public PayloadArrayProbeEvent(int aType) {
        super(aType);
    }

    @Override
    public SecondaryProbeEvent[] getSecondaryEvents() {
        return this.secondary;
    }

    @Override
    public BaseProbeEvent setSecondaryData(SecondaryProbeEvent[] singleEvents) {
        this.secondary = singleEvents;
        return this;
    }
}

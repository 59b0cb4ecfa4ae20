/*
 * Object-id event that also stores its secondary events; create returns it for duration-only
 * events with secondary data and no reentrance checking.
 */
package com.zendeno.agent.probe.events;

public class ArrayProbeEvent extends ObjectIdProbeEvent {

    private SecondaryProbeEvent[] secondary;

    public ArrayProbeEvent(int aType) {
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

package com.zendeno.agent.probe.event;

/**
 * A read duration event that carries secondary events.
 */
public class DurationSecondaryEvent extends DurationProbeEvent {

    private SecondaryEvent[] secondaryEvents;

    DurationSecondaryEvent(int descriptor) {
        super(descriptor);
    }

    @Override
    public SecondaryEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    @Override
    public BaseProbeEvent setSecondaryEvents(SecondaryEvent[] secondaryEvents) {
        this.secondaryEvents = secondaryEvents;
        return this;
    }
}

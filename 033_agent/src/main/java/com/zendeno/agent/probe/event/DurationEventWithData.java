/*
 * Duration event that stores the additional data array which the base class discards.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * A duration event with additional data.
 */
public class DurationEventWithData extends DurationEvent {
    /**
     * Kept as given, so null means no data and write sends only the end marker.
     */
    private Object[] additionalData;

    DurationEventWithData(int type) {
        super(type);
    }

    public ProbeEvent additionalData(Object[] additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    public Object[] getAdditionalData() {
        return additionalData;
    }
}

/*
 * Identified event that stores the additional data array which the base class discards.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * An event with data.
 */
public class IdentifiedEventWithData extends IdentifiedEvent {
    /**
     * Kept as given; null makes write send only the end marker.
     */
    private Object[] additionalData;

    IdentifiedEventWithData(int type) {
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

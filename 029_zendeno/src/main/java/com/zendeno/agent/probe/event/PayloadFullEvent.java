/*
 * Payload event keeping an array of attributes sized by the type count; values come back as
 * stored, and setting an index at or past the count throws ArrayIndexOutOfBoundsException.
 */
package com.zendeno.agent.probe.event;

public class PayloadFullEvent extends PayloadProbeEvent {

    private final Object[] values;

    PayloadFullEvent(int descriptor, int count) {
        super(descriptor);
        values = new Object[count];
    }

    public void setAttribute(int typeId, Object object) {
        values[typeId] = object;
    }

    public Object getAttribute(int typeId) {
        if (values == null || typeId >= values.length) return null;
        return values[typeId];
    }
}

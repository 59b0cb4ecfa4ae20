/*
 * Flexible event keeping any number of attributes in an array sized by the descriptor's type
 * count; reads return the value as mapped by ProbeDescriptor.nameOf.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeDescriptor;

public class FullFlexibleEvent extends DurationProbeEvent {

    private final Object[] values;

    FullFlexibleEvent(int descriptor, int count) {
        super(descriptor);
        values = new Object[count];
    }

    public void setAttribute(int typeId, Object object) {
        // A typeId at or past the count throws ArrayIndexOutOfBoundsException here, whereas
        // getAttribute returns null for it.
        values[typeId] = object;
    }

    public Object getAttribute(int typeId) {
        if (values == null || typeId >= values.length) return null;
        return ProbeDescriptor.nameOf(values[typeId]);
    }
}

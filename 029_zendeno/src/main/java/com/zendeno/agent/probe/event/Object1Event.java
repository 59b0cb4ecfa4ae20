/*
 * Flexible event with a single object slot, 0; other slots are ignored on write and read back as
 * null, and the value is returned through ProbeDescriptor.nameOf.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeDescriptor;

public class Object1Event extends DurationProbeEvent {

    private Object object1;

    public Object1Event(int descriptor) {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        if (typeId == 0) {
            this.object1 = object;
        }
    }

    public Object getAttribute(int typeId) {
        if (typeId == 0) {
            return ProbeDescriptor.nameOf(this.object1);
        }
        return null;
    }
}

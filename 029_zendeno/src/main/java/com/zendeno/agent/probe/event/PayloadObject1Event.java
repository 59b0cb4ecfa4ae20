/*
 * Payload event with one object slot, 0, returned as stored; other slots are ignored and read back
 * as null.
 */
package com.zendeno.agent.probe.event;

public class PayloadObject1Event extends PayloadProbeEvent {

    private Object object1;

    PayloadObject1Event(int descriptor)  {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        if (typeId == 0) {
            this.object1 = object;
        }
    }

    public Object getAttribute(int typeId) {
        return typeId == 0 ? object1 : null;
    }

}

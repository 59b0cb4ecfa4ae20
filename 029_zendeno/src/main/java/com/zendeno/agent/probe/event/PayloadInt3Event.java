/*
 * Payload event holding three int slots, 0 to 2, in int1 to int3.
 */
package com.zendeno.agent.probe.event;

public class PayloadInt3Event extends PayloadProbeEvent {

    private int int1;
    private int int2;
    private int int3;

    PayloadInt3Event(int descriptor) {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        // Unboxes, so a null or non-Integer attribute throws.
        setAdditionalInt(typeId, (Integer) object);
    }

    @Override
    public void setAdditionalInt(int typeId, int value) {
        if (typeId == 0) {
            this.int1 = value;
        } else if (typeId == 1) {
            this.int2 = value;
        } else if (typeId == 2) {
            this.int3 = value;
        }
    }

    public int getAdditionalInt(int typeId) {
        if (typeId == 0) {
            return int1;
        } else if (typeId == 1) {
            return int2;
        } else if (typeId == 2) {
            return int3;
        }
        return 0;
    }

    public Object getAttribute(int typeId) {
        // Out-of-range typeIds give boxed 0, not null.
        return getAdditionalInt(typeId);
    }
}

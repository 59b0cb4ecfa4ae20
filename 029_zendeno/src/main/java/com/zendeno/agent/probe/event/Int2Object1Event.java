/*
 * Flexible event with two int slots and one object slot; slot 0 is kept in int2 and slot 1 in
 * int1. Unlike Int1Object2Event, the object is returned as stored, without nameOf.
 */
package com.zendeno.agent.probe.event;

public class Int2Object1Event extends DurationProbeEvent {

    private int int2;
    private int int1;
    private Object object1;

    Int2Object1Event(int descriptor) {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        if (typeId == 0) {
            // Slots 0 and 1 are unboxed, so they must be non-null Integers.
            this.int2 = (Integer) object;
        } else if (typeId == 1) {
            this.int1 = (Integer) object;
        } else if (typeId == 2) {
            this.object1 = object;
        }
    }

    @Override
    public void setAdditionalInt(int typeId, int value) {
        if (typeId == 0) {
            this.int2 = value;
        } else if (typeId == 1) {
            this.int1 = value;
        } else if (typeId == 2) {
            // An int for slot 2 is boxed into the object field, while getAdditionalInt still
            // reports 0 for that slot.
            this.object1 = value;
        }
    }

    public int getAdditionalInt(int typeId) {
        if (typeId == 0) {
            return int2;
        } else if (typeId == 1) {
            return int1;
        } else if (typeId == 2) {
            return 0;
        }
        return 0;
    }

    public Object getAttribute(int typeId) {
        if (typeId == 0) {
            return int2;
        } else if (typeId == 1) {
            return int1;
        } else if (typeId == 2) {
            return object1;
        }
        return null;
    }
}

/*
 * Flexible event holding three int slots, 0 to 2, in int1 to int3.
 */
package com.zendeno.agent.probe.event;

public class Int3Event extends DurationProbeEvent {

    private int int1;
    private int int2;
    private int int3;

    Int3Event(int descriptor) {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        // Every attribute for this layout must be a non-null Integer, since it is unboxed here.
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
        // Boxes the int, so an out-of-range typeId yields 0 rather than null.
        return getAdditionalInt(typeId);
    }
}

/*
 * Flexible event with one int slot (0) and two object slots (1 and 2); object slots are returned
 * through ProbeDescriptor.nameOf.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeDescriptor;

public class Int1Object2Event extends DurationProbeEvent {

    private int int1;
    private Object object1;
    private Object object2;

    Int1Object2Event(int descriptor) {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        if (typeId == 0) {
            // Unboxing needs an Integer: null throws NullPointerException and any other class
            // ClassCastException.
            this.int1 = (Integer) object;
        } else if (typeId == 1) {
            this.object1 = object;
        } else if (typeId == 2) {
            this.object2 = object;
        }
    }

    @Override
    public void setAdditionalInt(int typeId, int value) {
        // Only slot 0 holds an int; ints for other slots are dropped.
        if (typeId == 0) {
            this.int1 = value;
        }
    }

    public int getAdditionalInt(int typeId) {
        return typeId == 0 ? int1 : 0;
    }

    public Object getAttribute(int typeId) {
        if (typeId == 0) {
            return Integer.valueOf(int1);
        } else if (typeId == 1) {
            return ProbeDescriptor.nameOf(this.object1);
        } else if (typeId == 2) {
            return ProbeDescriptor.nameOf(this.object2);
        }
        return null;
    }
}

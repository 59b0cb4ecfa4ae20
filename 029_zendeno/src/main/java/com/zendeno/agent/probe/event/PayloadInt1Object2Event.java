/*
 * Payload event with one int slot (0) and two object slots (1 and 2), the objects returned as
 * stored.
 */
package com.zendeno.agent.probe.event;

public class PayloadInt1Object2Event extends PayloadProbeEvent {

    private int int1;
    private Object object1;
    private Object object2;

    PayloadInt1Object2Event(int descriptor)  {
        super(descriptor);
    }

    @Override
    public void setAttribute(int typeId, Object object) {
        if (typeId == 0) {
            // Slot 0 must be a non-null Integer, as it is unboxed.
            int1 = (Integer) object;
        } else if (typeId == 1) {
            object1 = object;
        } else if (typeId == 2) {
            object2 = object;
        }
    }

    @Override
    public void setAdditionalInt(int typeId, int value) {
        if (typeId == 0) {
            // Ints for slots other than 0 are dropped.
            int1 = value;
        }
    }

    @Override
    public int getAdditionalInt(int typeId) {
        return typeId == 0 ? int1 : 0;
    }

    @Override
    public Object getAttribute(int typeId) {
        if (typeId == 0) {
            return int1;
        } else if (typeId == 1) {
            return object1;
        } else if (typeId == 2) {
            return object2;
        }
        return null;
    }
}

package com.zendeno.agent.probe.event;

/**
 * Slot 0 is an object and slots 1 and 2 are ints.
 */
public class PayloadObject1Int2Event extends PayloadProbeEvent {

    private Object object1;
    private int int1;
    private int int2;

    PayloadObject1Int2Event(int descriptor) {
        super(descriptor);
    }

    public void setAttribute(int typeId, Object object) {
        if (typeId == 0) {
            this.object1 = object;
        } else if (typeId == 1) {
            this.int1 = (Integer) object;
        } else if (typeId == 2) {
            this.int2 = (Integer) object;
        }
    }

    @Override
    public void setAdditionalInt(int typeId, int value) {
        if (typeId == 0) {
            this.object1 = value;
        } else if (typeId == 1) {
            this.int1 = value;
        } else if (typeId == 2) {
            this.int2 = value;
        }
    }

    public int getAdditionalInt(int typeId) {
        if (typeId == 1) {
            return int1;
        } else if (typeId == 2) {
            return int2;
        }
        return 0;
    }

    public Object getAttribute(int typeId) {
        if (typeId == 0) {
            return object1;
        } else if (typeId == 1) {
            return int1;
        } else if (typeId == 2) {
            return int2;
        }
        return null;
    }
}

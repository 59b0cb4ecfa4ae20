package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.inspection.InspectionType;

/**
 * Parameters of one heap inspection: the number of the data set it runs on and its kind.
 */
public abstract class Inspection {
    private final int setNumber;
    private final InspectionType kind;

    protected Inspection(int setNumber, InspectionType kind) {
        this.setNumber = setNumber;
        this.kind = kind;
    }

    public int getSetNumber() {
        return setNumber;
    }

    public InspectionType getKind() {
        return kind;
    }
}

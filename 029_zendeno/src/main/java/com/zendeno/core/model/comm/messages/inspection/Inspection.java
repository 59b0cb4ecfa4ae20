package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.comm.requests.heap.grouping.GroupRequest;
import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Parameters of one heap inspection: the number of the data set it runs on and its kind.
 */
public abstract class Inspection extends GroupRequest {
    private final int setNumber;
    private final GroupingType kind;

    protected Inspection(int setNumber, GroupingType kind) {
        super(setNumber);
        this.setNumber = setNumber;
        this.kind = kind;
    }

    public int getSetNumber() {
        return setNumber;
    }

    public GroupingType getKind() {
        return kind;
    }
}

package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.model.comm.messages.inspection.Inspection;

/**
 * Inspection parameters with nothing beyond the data set number and the inspection type.
 */
public class BaseInspection extends Inspection {

    public BaseInspection(int probeId, GroupingType type) {
        super(probeId, type);
    }
}

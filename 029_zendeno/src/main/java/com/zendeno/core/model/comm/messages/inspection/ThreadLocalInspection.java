package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.b.f.messages.inspection.ScopedInspection;
import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;

/**
 * Inspection parameters for THREAD_LOCAL: the objects referenced by thread locals, with the
 * referenced-objects scope as the only option.
 */
public class ThreadLocalInspection extends ScopedInspection {

    public ThreadLocalInspection(int setNumber, ReferencedObjectsType scope) {
        super(setNumber, GroupingType.THREAD_LOCAL, scope);
    }
}

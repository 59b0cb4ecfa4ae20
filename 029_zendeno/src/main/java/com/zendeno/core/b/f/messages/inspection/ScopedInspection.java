package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;

/**
 * Inspection parameters that also say which references count: direct, retained or both.
 */
public class ScopedInspection extends BaseInspection {
    private final ReferencedObjectsType scope;

    public ScopedInspection(int probeId, GroupingType kind, ReferencedObjectsType scope) {
        super(probeId, kind);
        this.scope = scope;
    }

    public ReferencedObjectsType getScope() {
        return scope;
    }
}

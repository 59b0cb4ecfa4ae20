/*
 * Inspection parameters for a probe: the grouping type and referenced-objects scope are handled by
 * ScopedInspection, and a set of ThreadRecord values named classes is stored here as given.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.core.heap2.ThreadRecord;

import java.util.Set;

public class ClassSetHeapInspection extends ScopedInspection {
    private final Set<ThreadRecord> classes;

    public ClassSetHeapInspection(int probeId, GroupingType kind, ReferencedObjectsType scope, Set<ThreadRecord> classes) {
        super(probeId, kind, scope);

        this.classes = classes;
    }

    public Set<ThreadRecord> getClasses() {
        return classes;
    }
}

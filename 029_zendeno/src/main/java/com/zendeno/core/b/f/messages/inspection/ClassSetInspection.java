/*
 * Inspection parameters that pass a probe id and grouping type to BaseInspection and keep a set of
 * ThreadRecord values, returned unchanged by getClasses.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.ThreadRecord;

import java.util.Set;

public class ClassSetInspection extends BaseInspection {
    private final Set<ThreadRecord> classes;

    public ClassSetInspection(int probeId, GroupingType type, Set<ThreadRecord> classes) {
        super(probeId, type);

        this.classes = classes;
    }

    public Set<ThreadRecord> getClasses() {
        return classes;
    }
}

package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Inspection parameters that always use DERIVED_INSTANCES, for the instances of classes derived
 * from one class.
 */
public class DerivedInstancesInspection extends Inspection {
    private final String className;

    public DerivedInstancesInspection(int setNumber, String className) {
        super(setNumber, GroupingType.DERIVED_INSTANCES);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}

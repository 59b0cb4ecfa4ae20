package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.query.grouping.GroupClassesType;

/**
 * Inspection parameters that always use GROUP_CLASSES_BY_LOADER, with the type that chooses
 * which classes are grouped under their class loaders.
 */
public class ClassLoaderInspection extends Inspection {
    private final GroupClassesType classesType;

    public ClassLoaderInspection(int setNumber, GroupClassesType classesType) {
        super(setNumber, GroupingType.GROUP_CLASSES_BY_LOADER);
        this.classesType = classesType;
    }

    public GroupClassesType getClassesType() {
        return classesType;
    }
}

package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Requests that classes be grouped under their class loaders. The type is fixed, and the
 * GroupClassesType selects which classes are counted.
 */
public class GroupClassesByLoader extends GroupingParameters {

    private GroupClassesType type;

    public GroupClassesByLoader(int requestID, GroupClassesType type) {
        super(requestID, GroupingType.GROUP_CLASSES_BY_LOADER);
        this.type = type;
    }

    public GroupClassesType getClassesType() {
        return type;
    }
}

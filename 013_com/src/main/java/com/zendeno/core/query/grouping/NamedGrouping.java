/*
 * A grouping request that adds a name string to the request id and caller-chosen grouping type.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;

public class NamedGrouping extends GroupingParameters {

    private String name;

    public NamedGrouping(int requestID, GroupingType type, String name) {
        super(requestID, type);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

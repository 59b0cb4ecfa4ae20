/*
 * Combines the int limit from IntParameters with a HeapObjectType filter, so one request carries
 * grouping, limit and filter; the constructor passes the first three values up to its parent.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.model.HeapObjectType;

public class ObjectIndexParameters extends IntParameters {

    private HeapObjectType filter;


    public ObjectIndexParameters(int id, InspectionType grouping, int limit, HeapObjectType filter) {
        super(id, grouping, limit);
        this.filter = filter;
    }

    public HeapObjectType getFilter() {
        return filter;
    }
}

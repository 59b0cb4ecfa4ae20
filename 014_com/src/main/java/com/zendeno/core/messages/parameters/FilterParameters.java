/*
 * The caller chooses the inspection grouping, which goes to the base class, and the filter value,
 * which is stored and returned as given.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.model.HeapObjectType;

/**
 * Inspection parameters that add a filter of type HeapObjectType.
 */
public class FilterParameters extends BaseInspectionParameters {

    private HeapObjectType filter;


    public FilterParameters(int id, InspectionType grouping, HeapObjectType filter) {
        super(id, grouping);
        this.filter = filter;
    }

    public HeapObjectType getFilter() {
        return filter;
    }
}

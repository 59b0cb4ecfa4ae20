package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.calltree.ArrayType2;

/**
 * Inspection parameters that add a filter of type ArrayType2.
 */
public class FilterParameters extends BaseInspectionParameters {

    private ArrayType2 filter;


    public FilterParameters(int id, InspectionType grouping, ArrayType2 filter) {
        super(id, grouping);
        this.filter = filter;
    }

    public ArrayType2 getFilter() {
        return filter;
    }
}

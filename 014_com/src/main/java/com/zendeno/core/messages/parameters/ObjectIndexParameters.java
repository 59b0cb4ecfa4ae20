package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.calltree.ArrayType2;

/**
 * Adds a filter to the int limit inherited from IntParameters.
 */
public class ObjectIndexParameters extends IntParameters {

    private ArrayType2 filter;


    public ObjectIndexParameters(int id, InspectionType grouping, int limit, ArrayType2 filter) {
        super(id, grouping, limit);
        this.filter = filter;
    }

    public ArrayType2 getFilter() {
        return filter;
    }
}

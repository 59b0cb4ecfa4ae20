/*
 * Inspection parameters that add an int limit to a caller-chosen grouping. ObjectIndexParameters
 * builds on it with a heap object filter.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;

public class IntParameters extends BaseInspectionParameters {

    private int limit;


    public IntParameters(int id, InspectionType grouping, int limit) {
        super(id, grouping);
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}

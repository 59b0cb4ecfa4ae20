/*
 * Sets the two column titles of the hotspot comparison table as final strings, and reports time
 * and count as the measure units of those columns.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.frontend.hotspot.HotSpotTableModel;
import com.zendeno.frontend.tables.MeasureUnit;

/**
 * Information on the columns of the tree table for hotspot trees.
 */
public class ComparisonColumnTitles extends HotSpotTableModel {
    public ComparisonColumnTitles(CallTreeComparisonView panel) {
        super(panel);
    }

    /**
     * Declared final, so subclasses cannot change this title.
     */
    protected final String getInherentTimeTitle() {
        return "Inherent time";
    }

    protected final String getInvocationsTitle() {
        return "Invocations";
    }

    protected MeasureUnit getTimeType() {
        return MeasureUnit.TIME;
    }

    protected MeasureUnit getCountType() {
        return MeasureUnit.COUNT;
    }
}

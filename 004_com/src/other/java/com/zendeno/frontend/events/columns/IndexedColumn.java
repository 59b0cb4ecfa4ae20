/*
 * Lets subclasses choose which figure to read from the StructureStatistics entry of a MethodInfo2
 * at the index fixed at construction, and reports CALCULATE as the total mode.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.agent.probe.structures.statistics.StructureStatistics;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.display.base.table.ColumnDefinition;

/**
 * Column that shows a value of the structure statistics at a fixed index.
 */
public abstract class IndexedColumn extends BaseColumn {
    private int index;

    protected IndexedColumn(int index, String probeName, String suffix) {
        // The probe header part and the suffix are joined with a space and trimmed, so leading or
        // trailing spaces of the joined header are dropped.
        super((ArgumentSplitter.forHeader(probeName) + " " + suffix).trim());
        this.index = index;
    }

    protected StructureStatistics getStructure(MethodInfo2 methodInfo) {
        return methodInfo.getStructureStatistics(index);
    }

    @Override
    public ColumnDefinition.TotalMode getTotalMode() {
        return ColumnDefinition.TotalMode.CALCULATE;
    }
}

/*
 * Builds call tree rows for allocation hot spots. Each row's text is the data source's formatted
 * count, and its numeric value is the data source's previous value for the node. The same data
 * source is handed to the superclass and kept here for these two lookups.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.legend.LegendModel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.calltree2.CallTreeRowBuilder;

import javax.swing.tree.TreeCellRenderer;

public class AllocationTreeColumns extends CallTreeRowBuilder
{
    private AllocationHotSpotsTree dataSource;

    public AllocationTreeColumns(AllocationHotSpotsTree dataSource,
                                 LegendModel legend,
                                 TreeCellRenderer cellRenderer) {
        super(dataSource, legend, cellRenderer);
        this.dataSource = dataSource;
    }

    @Override
    protected String getDescription(CallTreeNode2 node) {
        return dataSource.formatCount(node);
    }

    @Override
    protected long getNumericValue(CallTreeNode2 node) {
        return dataSource.getPreviousValue(node);
    }
}

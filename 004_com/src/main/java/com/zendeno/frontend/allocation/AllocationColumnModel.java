/*
 * Supplies hot spot tree columns for allocations, taking each row's label from the owning panel's
 * difference text and its metric from the panel's previous value.
 */
package com.zendeno.frontend.allocation;

import javax.swing.tree.TreeCellRenderer;

import com.welneria.framework.gui.components.TabbedViewComponent;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.calltree2.HotspotTreeColumns;

public class AllocationColumnModel extends HotspotTreeColumns {

    private AllocationHotSpotsPanel hotSpotsPanel;

    public AllocationColumnModel(AllocationHotSpotsPanel ownerView, TabbedViewComponent tree, TreeCellRenderer renderer) {
        super(ownerView, tree, renderer);
        hotSpotsPanel = ownerView;
    }

    @Override
    protected String getLabel(CallTreeNode2 sub) {
        // Both overrides delegate to the panel passed to the constructor.
        return hotSpotsPanel.getDifferenceText(sub);
    }

    @Override
    protected long getMetric(CallTreeNode2 sub) {
        return hotSpotsPanel.getPreviousValue(sub);
    }
}

/*
 * Binds the class allocation model to an all-objects view. The owner, the quick-search panel and
 * the nested table host all resolve to that same view, and JFR mode is reported as off.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.NestedTableHost;

public class AllocationTableModel extends ClassAllocationModel {

    public AllocationTableModel(AllObjectsView allObjectsView, boolean sorted) {
        super(allObjectsView, sorted);
    }

    public AllObjectsView getAllocationView() {
        return (AllObjectsView) super.getOwner();
    }

    @Override
    protected boolean isJfrMode() {
        // This model never runs in JFR mode, so base-class behaviour that depends on isJfrMode
        // takes the non-JFR path.
        return false;
    }

    @Override
    public AllocationBaseView getOwner() {
        return getAllocationView();
    }

    @Override
    public BaseTablePanel refreshQuickSearch() {
        return getAllocationView();
    }

    @Override
    public NestedTableHost getView() {
        return getAllocationView();
    }
}

/*
 * Shows probe hot spots for the rows selected in the owning probe view, embedded there with the
 * filter bar, bottom bar, sorting, thread selection and aggregation turned off and empty filter
 * hooks. updateFromSelection clears the view, marks it as calculating and populates the hot spots
 * from probe summaries of the selected rows. The other event views build from probe records
 * instead. The parameters are the base set plus the owning view's selection parameters.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.view.common.events.ContextProvider;
import com.zendeno.frontend.events.GraphBuilder;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.hotspots.BaseHotSpotView;

import java.util.List;

public class ProbeHotSpotsView extends BaseHotSpotView implements ContextProvider {
    private ProbeViewBase<?, ?> probeView;

    public ProbeHotSpotsView(ProbeViewBase<?, ?> view) {
        // The base class is built directly on the owning view's probe context.
        super(view.getProbeContext());
        this.probeView = view;
    }

    @Override
    protected void applyFilter(boolean filtered, boolean filterChanged) {
    }

    @Override
    public void updateFilterState(boolean filterChanged) {
    }

    @Override
    protected boolean showFilterBar() {
        return false;
    }

    @Override
    protected boolean showBottomBar() {
        return false;
    }

    @Override
    protected boolean isSortEnabled() {
        return false;
    }

    @Override
    protected boolean showThreadSelection() {
        return false;
    }

    @Override
    protected boolean showAggregation() {
        return false;
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("probe.hot.spots.events.title");
    }

    @Override
    public void addParameters(List<ItemDescriptor> list) {
        super.addParameters(list);
        probeView.addSelectionParameters(list);
    }

    @Override
    public void updateFromSelection(boolean force) {
        clearContent();
        setContentState(CallTreeContext.CALCULATING);
        TreeDataTable treeTable = probeView.getTreeTable();
        int[] selectedRows = treeTable.getSelectedRows();
        // getProbeSummaries takes only the row iterator, with no flags, and force is passed to
        // populateHotSpots.
        populateHotSpots(probeView.getProbesSection().getProbeSummaries(
                new GraphBuilder.RowIterator(selectedRows,
                        treeTable)), force);
    }

    @Override
    public CallTreeContext getContext() {
        // The view itself serves as the call tree context.
        return this;
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }
}

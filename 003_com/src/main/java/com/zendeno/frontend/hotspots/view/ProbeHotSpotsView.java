/*
 * Shows probe hot spots from a dedicated hot-spots query and builds a ProbeHotSpotsFilter from the
 * selected tree path. loadView wraps a ViewUpdate built from the owner's view state and passes it,
 * with the owner's session, to the ViewUpdater that restoreDefaultSort creates; applying it feeds
 * the query's nodes to updateNodes, refreshes the selected node and notifies the owner. Selection
 * is tracked as the selected payload node plus the last filter created, and clearSelection resets
 * both. Refresh order and column handling come from the final refreshData of
 * BaseProbeHotSpotsView, which calls loadView.
 */
package com.zendeno.frontend.hotspots.view;

import com.zendeno.core.data.DataQueries;
import com.zendeno.core.data.DataRequest;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.filters.CpuPathFilter;
import com.zendeno.frontend.controlobjects.base.PathFilter;
import com.zendeno.frontend.views.probes.filters.ProbeHotSpotsFilter;
import com.zendeno.frontend.probeview2.HotSpotsOwner;
import com.zendeno.frontend.probeview2.ViewState;
import com.zendeno.frontend.probeview2.ViewUpdater;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ProbeHotSpotsView extends BaseProbeHotSpotsView implements HotSpotsViewHost {
    /**
     * Compared by identity in isSelectedNode; null when nothing is selected.
     */
    private PayloadBase selectedNode;
    private ViewUpdater updater;
    /**
     * Last filter from createPathFilter; kept across empty selections until clearSelection.
     */
    private ProbeHotSpotsFilter pathFilter;

    public ProbeHotSpotsView(HotSpotsViewOwner owner) {
        super(owner);
    }

    protected HotSpotsViewOwner getViewModel() {
        // The constructor takes only a HotSpotsViewOwner, so this cast cannot fail.
        return (HotSpotsViewOwner) super.getOwner();
    }

    @Override
    public HotSpotsViewOwner getOwnerView() {
        return getViewModel();
    }

    @Override
    public PayloadBase getSelectedNode() {
        return selectedNode;
    }

    @Override
    public void setSelectedNode(PayloadBase selectedNode) {
        this.selectedNode = selectedNode;
    }

    @Override
    protected void loadView(boolean forceRefresh, ViewState viewState) {
        // updater must already exist, which needs restoreDefaultSort to have run; forceRefresh is
        // passed as the expanded flag.
        updater.update(createViewUpdate(forceRefresh, viewState), getViewModel().getSession());
    }

    @Override
    public ViewUpdate createViewUpdate(boolean expanded, ViewState viewState) {
        HotSpotsViewOwner viewOwner = getViewModel();
        // Only the criteria from the view state shape this query; no untimed flag is passed,
        // unlike the CPU events and call-tree queries.
        DataQueries.HotSpotsQuery q = viewOwner.getSession().getQueries().createHotSpotsQuery(
                ViewState.toCriteria(viewState));
        DataRequest r = viewOwner.createRequest(q, CpuPathFilter.DEFAULT);
        return new ViewUpdate(r) {
            @Override
            public void apply() {
                // The raw Collection cast lets the hot-spots query's node list go to updateNodes
                // whatever its element type.
                ProbeHotSpotsView.this.updateNodes((Collection) q.getNodes(), expanded);
                TreeUtils.refreshSelectedNode(ProbeHotSpotsView.this);
                viewOwner.notifyUpdated();
            }
        };
    }

    @Override
    protected void restoreDefaultSort() {
        super.restoreDefaultSort();
        // The only place updater is assigned.
        updater = ViewUpdater.create(this);
    }

    @Override
    public void onTreeChanged(boolean triggeredByUser, JTree tree) {
        super.onTreeChanged(triggeredByUser, tree);
        // Enabled only while at least one path is selected.
        getViewModel().getSelectButton().setEnabled(tree.getSelectionPaths() != null);
    }

    @Override
    public PathFilter createPathFilter() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null) {
            TreeUtils.refreshPathNode(selectionPath, this);
            // The one selected path is wrapped in a single-element list; the supplier reads the
            // owner's selected node source lazily. An empty selection returns null and leaves the
            // previous filter.
            return pathFilter = new ProbeHotSpotsFilter(Collections.singletonList(selectionPath),
                    getViewModel().getSession(), false, null,
                    () -> getViewModel().getSelectedNodeSource());
        }
        return null;
    }

    public ProbeHotSpotsFilter getSelection() {
        return pathFilter;
    }

    @Override
    public PathFilter getPathFilter() {
        return getSelection();
    }

    @Override
    protected NodeMenuBuilder createMenuBuilder() {
        return new HotSpotsMenuBuilder(this);
    }

    @Override
    public boolean isSelectedNode(PayloadBase candidate) {
        return candidate == selectedNode;
    }

    @Override
    public void clearSelection() {
        pathFilter = null;
        PayloadBase old = selectedNode;
        selectedNode = null;
        // The model is told about the formerly selected node, which is null when none was
        // selected.
        getCurrentModel().nodeChanged(old);
    }

    @Override
    protected String getTitleText() {
        return ProbeMessages.getString("probe.hot.spots.view.title");
    }

    @Override
    protected HotSpotsOwner getOwner() {
        return getViewModel();
    }

}

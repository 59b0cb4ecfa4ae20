/*
 * Shows CPU hot spots as a merged tree built from a session query and lets the user turn the
 * selected path into a CPU path filter. loadView builds a ViewUpdate and hands it, with the
 * owner's session, to the ViewUpdater; applying the update rebuilds the merged tree, refreshes the
 * selected node and notifies the owner. The updater is created in restoreDefaultSort, so that must
 * run before any refresh. Selection state is the selected payload node plus the last path filter
 * created, and clearSelection resets both together.
 */
package com.zendeno.frontend.hotspots.view;

import com.zendeno.core.data.DataQueries;
import com.zendeno.core.data.DataRequest;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.filters.CpuPathFilter;
import com.zendeno.frontend.controlobjects.base.PathFilter;
import com.zendeno.frontend.probeview2.HotSpotsOwner;
import com.zendeno.frontend.probeview2.ViewState;
import com.zendeno.frontend.probeview2.ViewUpdater;

import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CpuHotSpotsEventsView extends BaseHotSpotsView implements HotSpotsViewHost {
    /**
     * Compared by identity in isSelectedNode; null when nothing is selected.
     */
    private PayloadBase selectedNode;
    private ViewUpdater updater;
    /**
     * Last filter built by selectCurrentPath; an empty selection leaves it as it was, and only
     * clearSelection resets it.
     */
    private CpuPathFilter pathFilter;

    public CpuHotSpotsEventsView(HotSpotsViewOwner owner) {
        super(owner);
    }

    public HotSpotsViewOwner getViewModel() {
        // The constructor accepts only a HotSpotsViewOwner, so this cast cannot fail.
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
        // Requires updater, which restoreDefaultSort assigns; forceRefresh is passed on as the
        // update's expanded flag.
        updater.update(createViewUpdate(forceRefresh, viewState), getViewModel().getSession());
    }

    @Override
    public ViewUpdate createViewUpdate(boolean expanded, ViewState viewState) {
        HotSpotsViewOwner viewOwner = getViewModel();
        // The first flag follows isUntimedProbe, so the query changes with the probe in the
        // current settings.
        DataQueries.Query q = viewOwner.getSession().getQueries().createQuery(isUntimedProbe(),
                false, ViewState.toCriteria(viewState));
        DataRequest r = viewOwner.createRequest(q, CpuPathFilter.DEFAULT);
        return new ViewUpdate(r) {
            @Override
            public void apply() {
                // Builds the merged tree from the query's nodes with this view's context, which
                // must be a FrontendSession for the cast to succeed.
                TreeUtils.buildMergedTree(CpuHotSpotsEventsView.this, expanded, true, null, q.getNodes(),
                        (FrontendSession) CpuHotSpotsEventsView.this.getContext());
                TreeUtils.refreshSelectedNode(CpuHotSpotsEventsView.this);
                viewOwner.notifyUpdated();
            }
        };
    }

    @Override
    protected void restoreDefaultSort() {
        super.restoreDefaultSort();
        // The only place updater is assigned, so loadView depends on this having run first.
        updater = ViewUpdater.create(this);
    }

    @Override
    public void onTreeChanged(boolean triggeredByUser, JTree tree) {
        super.onTreeChanged(triggeredByUser, tree);
        // The select button is enabled only while the tree has at least one selected path.
        getViewModel().getSelectButton().setEnabled(tree.getSelectionPaths() != null);
    }

    public CpuPathFilter selectCurrentPath() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null) {
            TreeUtils.refreshPathNode(selectionPath, this);
            // The supplier reads the owner's selected node source each time the filter calls it,
            // not once when the filter is built.
            return pathFilter = new CpuPathFilter(Collections.singletonList(selectionPath), getViewModel().getSession(),
                    null, () -> getViewModel().getSelectedNodeSource());
        }
        return null;
    }

    @Override
    public PathFilter createPathFilter() {
        return selectCurrentPath();
    }

    @Override
    public PathFilter getPathFilter() {
        return pathFilter;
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
        // The formerly selected node is passed so the model can update it; it is null when nothing
        // was selected.
        getCurrentModel().nodeChanged(old);
    }

    @Override
    protected String getTitleText() {
        return ProbeMessages.getString("all.cpu.hot.spots.events.title");
    }

    @Override
    public HotSpotsOwner getOwner() {
        return getViewModel();
    }
}

/*
 * Shows a probe call tree loaded through a session query and turns the selected tree path into a
 * ProbeCallTreeFilter. loadView wraps a ViewUpdate and passes it, with the owner's session, to the
 * ViewUpdater created in restoreDefaultSort; applying the update gives the new nodes to
 * updateNodes, refreshes the selected node and notifies the owner. The owner is read back through
 * createPayloadCriteria, which only casts the stored owner. The selected node and the last created
 * filter are kept here and reset together by clearSelection.
 */
package com.zendeno.frontend.hotspots.view;

import com.zendeno.core.data.DataQueries;
import com.zendeno.core.data.DataRequest;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobjects.base.PathFilter;
import com.zendeno.frontend.views.probes.filters.ProbeCallTreeFilter;
import com.zendeno.frontend.probeview2.HotSpotsOwner;
import com.zendeno.frontend.probeview2.ViewState;
import com.zendeno.frontend.probeview2.ViewUpdater;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ProbeCallTreeView extends BaseTreeView implements HotSpotsViewHost {
    private PayloadBase selectedNode;
    private ViewUpdater updater;
    private ProbeCallTreeFilter pathFilter;

    public ProbeCallTreeView(HotSpotsViewOwner owner) {
        super(owner);
        // getTitleText returns the same message key.
        setTitle(ProbeMessages.getString("probe.call.tree.view.title"));
    }

    protected HotSpotsViewOwner createPayloadCriteria() {
        // The constructor takes only a HotSpotsViewOwner, so this cast cannot fail.
        return (HotSpotsViewOwner) super.getOwner();
    }

    @Override
    public HotSpotsViewOwner getOwnerView() {
        return createPayloadCriteria();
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
    protected void loadView(boolean forceRefresh, ViewState query) {
        // Needs restoreDefaultSort to have assigned updater; forceRefresh becomes the update's
        // expanded flag.
        updater.update(createViewUpdate(forceRefresh, query), createPayloadCriteria().getSession());
    }

    @Override
    public ViewUpdate createViewUpdate(boolean expanded, ViewState query) {
        HotSpotsViewOwner viewOwner = createPayloadCriteria();
        // Unlike the CPU events view, both flags are fixed here rather than taken from the current
        // probe.
        DataQueries.Query q = viewOwner.getSession().getQueries().createQuery(false,
                true, ViewState.toCriteria(query));
        DataRequest r = viewOwner.createRequest(q, ProbeCallTreeFilter.DEFAULT);
        return new ViewUpdate(r) {
            @Override
            public void apply() {
                // The selected node is refreshed only after updateNodes has received the new
                // nodes, and the owner is notified last.
                ProbeCallTreeView.this.updateNodes(q.getNodes(), expanded, null);
                TreeUtils.refreshSelectedNode(ProbeCallTreeView.this);
                viewOwner.notifyUpdated();
            }
        };
    }

    @Override
    protected void restoreDefaultSort() {
        super.restoreDefaultSort();
        // The only place updater is assigned; loadView fails to proceed until this has run.
        updater = ViewUpdater.create(this);
    }

    @Override
    public void onTreeChanged(boolean triggeredByUser, JTree tree) {
        super.onTreeChanged(triggeredByUser, tree);
        // Enabled only while at least one path is selected.
        createPayloadCriteria().getSelectButton().setEnabled(tree.getSelectionPaths() != null);
    }

    @Override
    public PathFilter createPathFilter() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null) {
            TreeUtils.refreshPathNode(selectionPath, this);
            // Takes the single selected path directly rather than a list; the supplier reads the
            // owner's selected node source lazily. An empty selection returns null and keeps the
            // previous filter.
            return pathFilter = new ProbeCallTreeFilter(selectionPath, false,
                    createPayloadCriteria().getSession(), null, () -> createPayloadCriteria().getSelectedNodeSource());
        }
        return null;
    }

    public ProbeCallTreeFilter getSelection() {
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
        // Identity comparison, not equals.
        return candidate == selectedNode;
    }

    @Override
    public void clearSelection() {
        pathFilter = null;
        PayloadBase old = selectedNode;
        selectedNode = null;
        // Notifies the model about the node that was selected before clearing, which is null when
        // none was.
        getCurrentModel().nodeChanged(old);
    }

    @Override
    protected String getTitleText() {
        return ProbeMessages.getString("probe.call.tree.view.title");
    }

    @Override
    protected HotSpotsOwner getOwner() {
        // Returns the same object as getOwnerView, typed as HotSpotsOwner.
        return createPayloadCriteria();
    }

}

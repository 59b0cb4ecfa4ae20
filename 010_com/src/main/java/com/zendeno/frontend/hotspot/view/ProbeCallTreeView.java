/*
 * Shows the probe call tree for the whole data set inside a hot-spot view, and lets a selected
 * call-tree path become a call-stack filter. bind submits a callback to the selection binder
 * created in initComponents. The callback feeds samples into the host view's request and, once
 * complete, shows the call tree, finishes the update and refreshes the host. Selecting a path
 * marks it and stores the filter, and clearMarkedNode drops the mark and the filter together.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.core.data.IoConsumer;
import com.zendeno.core.data.ProbeRequests;
import com.zendeno.frontend.gui.common.nodes.MenuFactory;
import com.zendeno.frontend.gui.common.nodes.Payload;
import com.zendeno.frontend.ui.common.calltree.CallTreeHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobject.CallStackFilter;
import com.zendeno.frontend.controlobject.SelectionFilter;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.HotspotSelectorPanel;
import com.zendeno.frontend.ui.probe.hotspot.SelectionBinder;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ProbeCallTreeView extends AbstractCallTreeView implements HotSpotViewHost {
    /**
     * Payload of the node marked as the filter source; null when nothing is marked.
     */
    private Payload sourceSet;
    /**
     * Created in initComponents; bind needs it, so components must be initialised first.
     */
    private SelectionBinder callTreeModel;
    /**
     * Last filter built from a selection; clearMarkedNode resets it to null.
     */
    private CallStackFilter callTreeView;

    public ProbeCallTreeView(HotSpotView hotSpotView) {
        super(hotSpotView);
        // The title is set from the same key that getTitle returns.
        setTitle(ProbeMessages.getString("probe.call.tree.view.title"));
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("probe.call.tree.view.title");
    }

    protected HotSpotView getOwnerView() {
        // The constructor only accepts a HotSpotView, so this cast holds for the stored owner.
        return (HotSpotView) super.getOwner();
    }

    @Override
    public HotSpotView getView() {
        return getOwnerView();
    }

    @Override
    public Payload getMarkedNode() {
        return sourceSet;
    }

    @Override
    public void setMarkedNode(Payload value) {
        sourceSet = value;
    }

    @Override
    protected void bind(final boolean refresh, HotspotOption hotspotOption) {
        // The callback and the host's drop-down source are handed to the binder together.
        callTreeModel.submit(createCallback(refresh, hotspotOption), getOwnerView().populateDropDown());
    }

    @Override
    public ResultCallback createCallback(final boolean refresh, HotspotOption hotspotOption) {
        final HotSpotView hostView = getOwnerView();
        // Flags false and true are passed to the request, and the selected option becomes an
        // accessor.
        final ProbeRequests.Request request = hostView.populateDropDown().getRequestFactory().createRequest(false, true, HotspotOption.accessorOf(hotspotOption));
        // Samples fed to the returned consumer go into the request, which is sent with
        // CallStackFilter.EMPTY.
        IoConsumer<ProbeSample> callback = hostView.sendRequest(request, CallStackFilter.EMPTY);
        return new ResultCallback(callback) {
            @Override
            public void onComplete() {
                // Runs after all samples have arrived. It shows the tree from the request's
                // result, ends the update, then refreshes the host.
                showCallTree(request.getResult(), refresh, null);
                CallTreeHelper.finishUpdate(ProbeCallTreeView.this);
                hostView.refresh();
            }
        };
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        callTreeModel = SelectionBinder.create(this);
    }

    @Override
    public void selectionChanged(boolean forward, JTree tree) {
        super.selectionChanged(forward, tree);
        // The selection item is enabled only while some path is selected.
        getOwnerView().getSelectionItem().setEnabled(tree.getSelectionPaths() != null);
    }

    @Override
    public SelectionFilter createSelectionView() {
        // Only the lead selection path is used.
        TreePath selection = getTree().getSelectionPath();
        if (selection != null) {
            CallTreeHelper.markPath(selection, this);
            // The filter gets the single path, a false flag, the drop-down source and a supplier
            // that reads the thread selection when asked.
            return callTreeView = new CallStackFilter(selection, false, getOwnerView().populateDropDown(),
                    null,
                    () -> getOwnerView().getThreadSelection());
        }
        else {
            // With no selection, nothing is marked and the previous filter is kept.
            return null;
        }
    }

    public CallStackFilter getCallStackFilter() {
        return callTreeView;
    }

    @Override
    public SelectionFilter getSelectionView() {
        return getCallStackFilter();
    }

    @Override
    protected MenuFactory createMenuFactory() {
        return new HotSpotContextMenu(this);
    }

    @Override
    public boolean isMarkedNode(Payload set) {
        // Identity match with the marked payload.
        return set == sourceSet;
    }

    // Drops the marked node together with its filter and repaints that node.
    @Override
    public void clearMarkedNode() {
        callTreeView = null;
        // Captured before the field is cleared so the repaint targets the old node.
        Payload payload = sourceSet;
        sourceSet = null;
        getTreeModel().nodeChanged(payload);
    }

    @Override
    protected HotspotSelectorPanel<?, ?> getOwner() {
        return getOwnerView();
    }
}

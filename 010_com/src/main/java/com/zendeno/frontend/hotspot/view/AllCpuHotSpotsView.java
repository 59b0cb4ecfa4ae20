/*
 * Shows CPU hot spots for the whole data set inside a hot-spot view, and lets the user turn one
 * selected tree node into a CPU hot-spot filter. A refresh reaches bind, which submits a result
 * callback to the selection binder created in initComponents. The callback feeds incoming samples
 * into the request sent by the host view and, on completion, shows the result, finishes the update
 * and refreshes the host. Picking a node marks its path and stores the filter built from it, and
 * clearMarkedNode drops both.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.core.data.IoConsumer;
import com.zendeno.core.data.ProbeRequests;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.gui.common.nodes.MenuFactory;
import com.zendeno.frontend.gui.common.nodes.Payload;
import com.zendeno.frontend.ui.common.calltree.CallTreeHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobject.CpuHotspotFilter;
import com.zendeno.frontend.controlobject.SelectionFilter;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.HotspotSelectorPanel;
import com.zendeno.frontend.ui.probe.hotspot.SelectionBinder;

import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class AllCpuHotSpotsView extends AbstractHotSpotView implements HotSpotViewHost {
    /**
     * Payload of the node currently marked as the filter source; null when none is marked.
     */
    private Payload sourceSet;
    /**
     * Created in initComponents, so bind must not run before components are initialised.
     */
    private SelectionBinder hotSpotTreeModel;
    /**
     * Last filter built from a selection. getSelectionView returns it, and clearMarkedNode resets
     * it to null.
     */
    private CpuHotspotFilter selectionView;

    public AllCpuHotSpotsView(HotSpotView owner) {
        super(owner);
    }

    @Override
    public HotSpotView getView() {
        return getOwnerView();
    }

    public HotSpotView getOwnerView() {
        // The constructor only accepts a HotSpotView, so this cast holds for the owner set there.
        return (HotSpotView) super.getOwner();
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("all.cpu.hot.spots.events.title");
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
        // The binder gets both the callback and the host's drop-down source, which also supplies
        // the request factory in createCallback.
        hotSpotTreeModel.submit(createCallback(refresh, hotspotOption), getOwnerView().populateDropDown());
    }

    @Override
    public ResultCallback createCallback(final boolean refresh, HotspotOption hotspotOption) {
        final HotSpotView hostView = getOwnerView();
        // The first flag follows the probe spec's untimed setting, and the selected option is
        // turned into an accessor for the request.
        final ProbeRequests.Request request = hostView.populateDropDown().getRequestFactory().createRequest(isUntimed(), false, HotspotOption.accessorOf(hotspotOption));
        // sendRequest returns the consumer that samples are fed into; the callback below wraps it.
        IoConsumer<ProbeSample> iterate = hostView.sendRequest(request, CpuHotspotFilter.EMPTY);
        return new ResultCallback(iterate) {

            @Override
            public void onComplete() {
                // Runs once the request has its data. It shows the request's result, ends the
                // update, then refreshes the host view, in that order.
                CallTreeHelper.showResult(AllCpuHotSpotsView.this, refresh, true, null, request.getResult(), (Frontend) getContext());
                CallTreeHelper.finishUpdate(AllCpuHotSpotsView.this);
                hostView.refresh();
            }
        };
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        hotSpotTreeModel = SelectionBinder.create(this);
    }

    @Override
    public void selectionChanged(boolean forward, JTree tree) {
        super.selectionChanged(forward, tree);
        // The host's selection item is enabled only while at least one tree path is selected.
        getOwnerView().getSelectionItem().setEnabled(tree.getSelectionPaths() != null);
    }

    public CpuHotspotFilter createSelectionView2() {
        // Only the lead selection path is used, even if several rows are selected.
        TreePath selection = getTree().getSelectionPath();
        if (selection != null) {
            CallTreeHelper.markPath(selection, this);
            // The path is marked before the filter is built. The filter sees a one-element path
            // list and reads the thread selection lazily through the supplier.
            return selectionView = new CpuHotspotFilter(
                    Collections.singletonList(selection), getOwnerView().populateDropDown(),
                    null, ()-> getOwnerView().getThreadSelection());
        }
        else {
            // Without a selection, nothing is marked and the previously stored filter stays.
            return null;
        }
    }

    @Override
    public SelectionFilter createSelectionView() {
        return createSelectionView2();
    }

    @Override
    public SelectionFilter getSelectionView() {
        return selectionView;
    }

    @Override
    protected MenuFactory createMenuFactory() {
        return new HotSpotContextMenu(this);
    }

    @Override
    public boolean isMarkedNode(Payload set) {
        // Identity comparison, so only the very payload object that was marked matches.
        return set == sourceSet;
    }

    // Drops the marked node together with its filter and repaints that node.
    @Override
    public void clearMarkedNode() {
        selectionView = null;
        // The old payload is kept in a local so nodeChanged still receives it after the field is
        // cleared.
        Payload payload = sourceSet;
        sourceSet = null;
        getTreeModel().nodeChanged(payload);
    }

    @Override
    public HotspotSelectorPanel<?, ?> getOwner() {
        return getOwnerView();
    }
}

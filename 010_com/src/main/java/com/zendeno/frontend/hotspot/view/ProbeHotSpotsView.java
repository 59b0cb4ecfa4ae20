/*
 * Shows probe hot spots for the whole data set inside a hot-spot view, and lets one selected row
 * become a hot-spot filter. bind submits a callback to the selection binder created in
 * initComponents. The callback passes samples into a batch request sent through the host view and,
 * once complete, shows the hot spots, finishes the update and refreshes the host. Selecting a row
 * marks its path and stores a HotspotFilter, and clearMarkedNode drops the mark and the filter
 * together.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.core.data.IoConsumer;
import com.zendeno.core.data.ProbeRequests;
import com.zendeno.frontend.gui.common.nodes.MenuFactory;
import com.zendeno.frontend.gui.common.nodes.Payload;
import com.zendeno.frontend.ui.common.calltree.CallTreeHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobject.CpuHotspotFilter;
import com.zendeno.frontend.controlobject.HotspotFilter;
import com.zendeno.frontend.controlobject.SelectionFilter;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.HotspotSelectorPanel;
import com.zendeno.frontend.ui.probe.hotspot.SelectionBinder;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ProbeHotSpotsView extends AbstractProbeHotSpotsView implements HotSpotViewHost {
    /**
     * Payload of the node marked as the filter source; null when nothing is marked.
     */
    private Payload sourceSet;
    /**
     * Created in initComponents, so bind must not run before components are initialised.
     */
    private SelectionBinder hotSpotsModel;
    /**
     * Last filter built from a selection; clearMarkedNode resets it to null.
     */
    private HotspotFilter hotSpotsView;

    public ProbeHotSpotsView(HotSpotView hotSpotView) {
        super(hotSpotView);
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("probe.hot.spots.view.title");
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
        hotSpotsModel.submit(createCallback(refresh, hotspotOption), getOwnerView().populateDropDown());
    }

    @Override
    public ResultCallback createCallback(final boolean refresh, HotspotOption hotspotOption) {
        final HotSpotView hostView = getOwnerView();
        // A batch request, built only from the selected option's accessor without the untimed or
        // other flags.
        final ProbeRequests.Batch request = hostView.populateDropDown().getRequestFactory().createBatchRequest(HotspotOption.accessorOf(hotspotOption));
        // Sent with CpuHotspotFilter.EMPTY; the returned consumer is what the callback feeds
        // samples into.
        IoConsumer<ProbeSample> callback = hostView.sendRequest(request, CpuHotspotFilter.EMPTY);
        return new ResultCallback(callback) {
            @Override
            public void onComplete() {
                // The batch result goes through a raw Collection cast to fit showHotSpots, then
                // the update is ended and the host refreshed.
                showHotSpots((Collection) request.getResult(), refresh);
                CallTreeHelper.finishUpdate(ProbeHotSpotsView.this);
                hostView.refresh();
            }
        };
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        hotSpotsModel = SelectionBinder.create(this);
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
            // The filter gets a one-element path list, the drop-down source, a false flag and a
            // supplier that reads the thread selection when asked.
            return hotSpotsView = new HotspotFilter(
                    Collections.singletonList(selection), getOwnerView().populateDropDown(), false,
                    null, () -> getOwnerView().getThreadSelection());
        }
        else {
            // With no selection, nothing is marked and the previous filter is kept.
            return null;
        }
    }

    public HotspotFilter getHotspotFilter() {
        return hotSpotsView;
    }

    @Override
    public SelectionFilter getSelectionView() {
        return getHotspotFilter();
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
        hotSpotsView = null;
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

/*
 * The call tree variant of the hot spot panel: its view type is CALL_TREE, each metric gets a new
 * CallTreePanel, and the filter made by beginSelection comes from the current CallTreePanel's
 * selection.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.views.common.multi.MultiSelectionView;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.calltree.view.filter.AbstractStackFilter;

public class CallTreeController extends HotspotBasePanel {
    public CallTreeController(EventsView owner) {
        super(owner);
    }

    protected CallTreePanel createCallTreePanel(HistogramMetric metric) {
        return new CallTreePanel(this, metric);
    }

    protected CallTreePanel getCallTreeView() {
        // The cast holds because createView only ever creates CallTreePanel instances.
        return (CallTreePanel) super.getView();
    }

    @Override
    protected AbstractStackFilter createResult() {
        return getCallTreeView().createResult();
    }

    protected HotspotType getHotspotType() {
        return HotspotType.CALL_TREE;
    }

    @Override
    protected SelectionHost getView() {
        return getCallTreeView();
    }

    @Override
    protected SelectionHost createView(HistogramMetric metric) {
        return createCallTreePanel(metric);
    }

    @Override
    protected MultiSelectionView getCurrentView() {
        return getCallTreeView();
    }

    @Override
    protected Enum getViewType() {
        return getHotspotType();
    }
}

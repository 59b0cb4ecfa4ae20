/*
 * Histogram panel over probe events for a LeaksContext. Each histogram is computed by an
 * EventHistogramTask built from the histogram, a floor value and a completion callback. The rows
 * come from the context's owning EventsView. The view context, parent, sort, filter and
 * data-source models all resolve to that one LeaksContext.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.framework.table.base.TableViewBase;
import com.zendeno.frontend.ui.framework.table.base.histogram.Histogram;
import com.zendeno.frontend.ui.framework.table.base.histogram.HistogramTask;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.HistogramPresenter;
import com.zendeno.frontend.histogram.Panel;
import com.zendeno.frontend.views.base.core.ContentView;
import com.zendeno.frontend.views.base.panels.HistogramContextBase;
import com.zendeno.frontend.views.base.panels.HistogramPanelBase;
import com.zendeno.frontend.views.probes.hotspot.histogram.EventHistogramTask;

public class ProbeContainer extends HistogramPanelBase<ProbeEvent> {

    public ProbeContainer(LeaksContext leaks) {
        super(leaks);
        // initialize runs once the base constructor has stored the context.
        initialize();
    }

    public LeaksContext getLeaksContext() {
        // The cast holds because the only constructor takes a LeaksContext.
        return (LeaksContext) super.getViewContext();
    }

    @Override
    protected HistogramTask<ProbeEvent> createTask(Histogram histogram,
        long floor, Runnable onCompletion)
    {
        // The histogram, floor and callback are passed to the task unchanged.
        return new EventHistogramTask(histogram, floor, onCompletion);
    }

    @Override
    protected TableViewBase<Frontend, ProbeEvent, ?, ?> getOwnerModel() {
        // The owning EventsView is the table model whose rows are counted.
        return getLeaksContext().getOwner();
    }

    @Override
    public HistogramContextBase getViewContext() {
        return getLeaksContext();
    }

    @Override
    public ContentView getParentContext() {
        return getLeaksContext();
    }

    @Override
    public HistogramPresenter getSortModel() {
        return getLeaksContext();
    }

    @Override
    public Display getFilterModel() {
        return getLeaksContext();
    }

    @Override
    public Panel getDataSource() {
        return getLeaksContext();
    }
}

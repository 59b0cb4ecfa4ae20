/*
 * Hosts the histograms of one EventHistogramView and routes each hook back to that view or to its
 * owning EventsView. Adding a panel registers a HistogramSource for the view's column with the
 * owner, and hiding the container asks the owner to remove a source for that column. The loaded
 * child is looked up in the owner by a source of the same column. The parent, sort, filter and
 * data-source models all resolve to the same EventHistogramView.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.frontend.ui.framework.table.base.TableViewBase;
import com.zendeno.frontend.ui.framework.table.base.histogram.Histogram;
import com.zendeno.frontend.ui.framework.table.base.histogram.HistogramEntry;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.HistogramPresenter;
import com.zendeno.frontend.histogram.Panel;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.views.base.panels.HistogramContainerBase;
import com.zendeno.frontend.views.base.panels.HistogramViewBase;
import com.zendeno.frontend.views.probes.hotspot.histogram.HistogramSource;

public class HistogramContainer extends HistogramContainerBase {

    public HistogramContainer(EventHistogramView view) {
        super(view);
        initialize();
    }

    public EventHistogramView getHistogramContext() {
        // The cast holds because the only constructor takes an EventHistogramView.
        return (EventHistogramView) super.getParentContext();
    }

    protected EventsView getOwnerContext() {
        return getHistogramContext().getOwner();
    }

    @Override
    protected void addPanel(Histogram existing) {
        // The source wraps the existing histogram and a callback that makes the view update its
        // histogram.
        getOwnerContext().addHistogram(new HistogramSource(getHistogramContext().getHistogramData(),
            existing, () -> getHistogramContext().updateHistogram()));
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Only hiding removes the source; becoming visible again relies on addPanel registering it
        // anew.
        if (!visible) {
            EventHistogramView context = getHistogramContext();
            context.getOwner().removeHistogram(context.createDataSource());
        }
    }

    @Override
    public MetricKind getDataModel() {
        return getHistogramContext().getHistogramData().getDataKind();
    }

    @Override
    protected HistogramEntry getLoadedChild() {
        // The lookup key is a new source for the same column, restricted to HistogramSource
        // entries.
        return getOwnerContext().findHistogram(getHistogramContext().createDataSource(), HistogramSource.class);
    }

    @Override
    protected TableViewBase getContainer() {
        // Tables and rows live in the owning EventsView, so it serves as the container.
        return getOwnerContext();
    }

    @Override
    public HistogramViewBase getParentContext() {
        return getHistogramContext();
    }

    @Override
    public HistogramPresenter getSortModel() {
        return getHistogramContext();
    }

    @Override
    public Display getFilterModel() {
        return getHistogramContext();
    }

    @Override
    public Panel getDataSource() {
        return getHistogramContext();
    }
}

/*
 * A telemetry list view fixed to single-interval mode. It serves as its own timeline host and
 * chart settings holder. Rows are TimelineRowView instances, and an interval navigator bound to
 * this view is added once the base actions are built.
 */
package com.zendeno.frontend.telemetry.view;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.chart.BookmarkPopupMenu;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.view.panel.interval.IntervalNavigator;
import com.zendeno.frontend.views.TimelineHost;
import com.zendeno.frontend.views.TimelineRowView;

public abstract class AbstractSingleIntervalView extends AbstractTelemetryView implements TimelineHost {
    private IntervalNavigator intervalNavigator;

    public AbstractSingleIntervalView(FilterSectionPanel<FrontendContext> filterSectionPanel) {
        super(filterSectionPanel);
    }

    @Override
    protected void createActions() {
        super.createActions();
        // The navigator is built after super.createActions(), so getNavigator returns null until
        // createActions has run.
        intervalNavigator = new IntervalNavigator(this);
    }

    @Override
    public IntervalNavigator getNavigator() {
        return intervalNavigator;
    }

    @Override
    public ChartSettingsHolder.IntervalMode getIntervalMode() {
        return ChartSettingsHolder.IntervalMode.SINGLE_INTERVAL;
    }

    @Override
    protected BookmarkPopupMenu createRowView() {
        return new TimelineRowView(this);
    }

    @Override
    public ChartSettingsHolder<FrontendContext, ?> getSettingsHolder() {
        return this;
    }
}

/*
 * Tracker view for one telemetry metric, charted by a ContentPanel, with its behavior delegated to
 * ViewSupport as in ProbeDataFeedView. The constructor registers the metric and this view with the
 * profiling controller, and cleanUp removes them again. Suspending only clears the data. Resuming
 * reloads it through ViewSupport.refreshData, which refreshes the metric unless a snapshot is open
 * and then updates the chart.
 */
package com.zendeno.frontend.datafeed;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;
import com.zendeno.view.TimeBasedViewSettings;

public class ProbeSessionView extends BaseTrackerView implements FeatureSupport {

    public ProbeSessionView(TelemetriesView container, MetricBase metric, ViewColumn<SessionFrame> session) {
        super(container, metric, session);

        ViewSupport.registerListeners(this);
    }

    public TelemetriesView getProfileSession() {
        // Uses super.getSectionPanel, because getSectionPanel below is overridden to return this
        // method's result; calling it here would recurse.
        return (TelemetriesView)super.getSectionPanel();
    }

    protected ContentPanel createContentPanel() {
        return new ContentPanel(this);
    }

    @Override
    public void suspendView() {
        super.suspendView();

        // Unlike ProbeDataFeedView, no line or area views are toggled here; only the data is
        // dropped.
        clearData();
    }

    @Override
    public void resumeView() {
        super.resumeView();

        ViewSupport.refreshData(this);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();

        ViewSupport.unregisterListeners(this);
    }

    @Override
    protected DetailPanel createLegend() {
        return new TimelineBookmarks(this);
    }

    @Override
    public void viewActivated() {
        super.viewActivated();

        ViewSupport.activate(this);
    }

    @Override
    public TimeBasedViewSettings getDataModel() {
        // Returns the session's telemetry view settings, or the shared empty settings when the
        // frame has no session config.
        return ViewSupport.getSessionData(this);
    }

    @Override
    public boolean matchesTopic(String topic) {
        return ViewSupport.isTelemetryShowing(topic, this);
    }

    @Override
    protected FilterModel createTooltip() {
        return ViewSupport.createDataSource(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        finishLayout();
    }

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        // Container entries go in before the inherited menu items, at the priority ViewSupport
        // uses.
        ViewSupport.configureToolbar(menuBuilder, getProfileSession());
        super.addMenuItems(menuBuilder);
    }

    @Override
    protected void addButtons(ToolBarBuilder buttonList) {
        ViewSupport.configureMenu(buttonList, getProfileSession());
        super.addButtons(buttonList);
    }

    @Override
    protected AbstractTimelinePanel createChart() {
        return createContentPanel();
    }

    @Override
    public SectionPanel getSectionPanel() {
        return getProfileSession();
    }

    @Override
    public int getSessionIndex() {
        return ViewSupport.getSessionIndex(this);
    }
}

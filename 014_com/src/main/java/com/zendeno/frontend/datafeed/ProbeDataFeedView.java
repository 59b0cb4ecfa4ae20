/*
 * Graph telemetry view for one metric inside a TelemetriesView, drawn by a SessionTabContent
 * panel. The constructor registers listeners through ViewSupport and cleanUp removes them, so the
 * two calls must stay paired. Suspending clears the data and disables the line and area views.
 * Resuming re-enables them and reloads, refreshing the metric only when no snapshot is open.
 * Settings, filter model, session index and toolbar entries all come from ViewSupport.
 */
package com.zendeno.frontend.datafeed;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseGraphView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;
import com.zendeno.view.TimeBasedViewSettings;

public class ProbeDataFeedView extends BaseGraphView implements FeatureSupport {

    public ProbeDataFeedView(TelemetriesView container, MetricBase metric, ViewColumn<SessionFrame> session) {
        super(container, metric, session);

        // Adds the metric as a ProfilingData command listener, and this view, cast to
        // FeatureSupport, as a trigger listener.
        ViewSupport.registerListeners(this);
    }

    public TelemetriesView getProfileSession() {
        // Calls super.getParentPanel, because this class's getParentPanel delegates here; calling
        // the overridden one would recurse.
        return (TelemetriesView)super.getParentPanel();
    }

    @Override
    public void suspendView() {
        super.suspendView();

        // Data is dropped while suspended; resumeView rebuilds it through refreshView and
        // ViewSupport.refreshData.
        clearData();
        
        getLineView().setEnabled(false);
        getAreaView().setEnabled(false);
    }

    @Override
    public void resumeView() {
        super.resumeView();

        getLineView().setEnabled(true);
        getAreaView().setEnabled(true);

        // Redraws the view first, then refreshes the metric (skipped while a snapshot is open) and
        // updates the chart panel.
        refreshView();
        ViewSupport.refreshData(this);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        ViewSupport.unregisterListeners(this);
    }

    @Override
    protected DetailPanel createDetailPanel() {
        return new TimelineBookmarks(this);
    }

    @Override
    public void viewActivated() {
        super.viewActivated();
        ViewSupport.activate(this);
    }

    @Override
    public TimeBasedViewSettings getViewSettings() {
        // Without a session config this returns ViewSupport's shared empty settings instead of the
        // session's telemetry settings.
        return ViewSupport.getSessionData(this);
    }

    @Override
    public boolean matchesTopic(String topic) {
        return ViewSupport.isTelemetryShowing(topic, this);
    }

    @Override
    protected FilterModel createFilterModel() {
        return ViewSupport.createDataSource(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        finishLayout();
    }

    @Override
    protected void setupToolbar(MenuBuilder menuBuilder) {
        ViewSupport.configureToolbar(menuBuilder, getProfileSession());
        super.setupToolbar(menuBuilder);
    }

    @Override
    protected void setupMenu(ToolBarBuilder buttonList) {
        ViewSupport.configureMenu(buttonList, getProfileSession());
        super.setupMenu(buttonList);
    }

    @Override
    public int getSessionIndex() {
        return ViewSupport.getSessionIndex(this);
    }

    protected SessionTabContent createSessionPanel() {
        return new SessionTabContent(this);
    }

    @Override
    protected AbstractTimelinePanel createTimelinePanel() {
        return createSessionPanel();
    }

    @Override
    public SectionPanel getParentPanel() {
        return getProfileSession();
    }
}

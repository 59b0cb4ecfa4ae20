/*
 * Graph page for a single statistic that adds session-dependent behavior to GraphTypeController.
 * Starting a session clears the selected graph type and disables the line and area actions.
 * Stopping enables them again, redraws the graph and then calls ThreadViewUtil.finishSession. View
 * settings come from the session object that getSession2 returns, for this telemetry type, with a
 * shared empty view when there is none. createCanvas calls createChartPanel, so subclasses change
 * the canvas by overriding that method.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.d.b.charts.GraphTypeController;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.GraphTelemetrySettings;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.ui.BookmarkController;
import com.zendeno.session.Session;

import com.zendeno.session.view.StatisticsView;

public class StatisticsPage extends GraphTypeController implements ViewKeys
{
    /**
     * Shared fallback that getViewSettings returns when getSession2 is null; it is built with a
     * null argument.
     */
    private static final StatisticsView EMPTY_VIEW = new StatisticsView(null);

    public StatisticsPage(TelemetryView view, AbstractStatistic statistic, IconResources iconResources)
    {
        super(view, statistic, iconResources);
        ThreadViewUtil.registerListener(this);
    }

    public void onSessionStart()
    {
        super.onSessionStart();
        clearSelectedType();
        getLineAction().setEnabled(false);
        getAreaAction().setEnabled(false);
    }

    public void onSessionStop()
    {
        super.onSessionStop();
        getLineAction().setEnabled(true);
        getAreaAction().setEnabled(true);
        refreshGraph();
        ThreadViewUtil.finishSession(this);
    }

    public StatisticsView getViewSettings()
    {
        Session sessionConfiguration = ((FrontendFrame) getSession()).getSession2();
        // The cast requires the graph view stored for this telemetry type to be a StatisticsView.
        return sessionConfiguration == null ? EMPTY_VIEW : (StatisticsView) sessionConfiguration.getGraphView(getTelemetryType());
    }

    @Override
    protected RowModel createTimeline()
    {
        return new BookmarkController(this);
    }

    @Override
    public void refresh()
    {
        super.refresh();
        ThreadViewUtil.startSessionIfNeeded(this);
    }

    @Override
    public boolean isViewEnabled(String viewKey)
    {
        return ThreadViewUtil.isTelemetryVisible(viewKey, this);
    }

    public int getPriority()
    {
        return ThreadViewUtil.getStatus(this);
    }

    protected StatisticsChartPanel createChartPanel()
    {
        return new StatisticsChartPanel(this);
    }

    protected AbstractTimeAxisSettings createTimeAxisSettings()
    {
        return new GraphTelemetrySettings(((FrontendFrame) getSession()), getTelemetryType());
    }

    protected void layoutPanel()
    {
        super.layoutPanel();
    }

    @Override
    protected TimelinePanel createCanvas()
    {
        return createChartPanel();
    }
}

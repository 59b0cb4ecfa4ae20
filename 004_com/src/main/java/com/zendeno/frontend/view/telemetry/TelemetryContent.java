/*
 * Timeline body of one TelemetryView. The constructor builds the UI and then binds to
 * TelemetryBinder, and dispose unbinds after the base disposal. It does not scroll and sizes
 * itself, with its preferred height taken from the chart settings offset. A content refresh asks
 * the view to pass its row offset on to sibling views.
 */
package com.zendeno.frontend.view.telemetry;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.chart.ChartView;
import com.zendeno.frontend.display.base.chart.TimelineBase;
import com.zendeno.frontend.view.sync.TelemetryBinder;

public class TelemetryContent extends TimelineBase<MainWindow>
{
    public TelemetryContent(TelemetryView view)
    {
        super(view);
        initUi();
        TelemetryBinder.bind(this, view);
    }

    protected TelemetryView telemetryView()
    {
        // The cast holds because the constructor only accepts a TelemetryView.
        return (TelemetryView)super.getView();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        TelemetryBinder.unbind(this);
    }

    @Override
    protected boolean isScrollable()
    {
        return false;
    }

    @Override
    protected boolean isAutoSize()
    {
        return true;
    }

    @Override
    public int getPreferredHeight()
    {
        return getChart().getSettings().getOffset();
    }

    @Override
    public void refreshContent()
    {
        // Goes through the view's owner, which syncs every other telemetry view to this one's row
        // offset.
        telemetryView().refreshViews();
    }

    @Override
    protected ChartView getView()
    {
        return telemetryView();
    }
}

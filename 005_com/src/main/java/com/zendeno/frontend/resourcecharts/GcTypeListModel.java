/*
 * Lists the GC feeds a GcStatisticsChart can show and passes the user's choice back to that chart.
 * The inner model puts one combined entry at index 0, backed by the whole GcPoolSeries, and then
 * appends one entry for each named series. When the selection changes, the chart's applySelection
 * runs, and it reads the selected feed from this panel.
 */
package com.zendeno.frontend.resourcecharts;

import com.zendeno.core.d.telemetry.GcPoolSeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.probeview.TrackingFeedPanel;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

public class GcTypeListModel extends TrackingFeedPanel implements ActionListener
{
    private GcStatisticsChart chart;

    public GcTypeListModel(GcStatisticsChart chart)
    {
        this.chart = chart;
    }

    @Override
    protected FeedListModel createModel()
    {
        return new GcTypeItems();
    }

    @Override
    protected void onFeedChanged()
    {
        // Hands control back to the chart, which then asks this panel for the selected feed.
        chart.applySelection();
    }

    @Override
    protected String getLabelText()
    {
        return TelemetryMessages.getString("gc.type.label");
    }

    private class GcTypeItems extends FeedListModel
    {
        @Override
        protected void populateFeeds()
        {
            GcPoolSeries stats = chart.getStatistics();
            List items = getItems();
            // The combined entry wraps the statistics object itself, so choosing it shows all GC
            // types together.
            items.add(new FeedEntry(stats, TelemetryMessages.getString("sum.of.all.gc.types.label"), true));
            fireIntervalAdded(this, 0, 0);
        }

        @Override
        public void loadFeeds()
        {
            for (Map.Entry entry : chart.getStatistics().getSeriesByName().entrySet()) {
                // The current list size is the insertion index, so each series lands after the
                // combined entry and after any series added before it.
                addFeedIfAbsent((MetricSeries) entry.getValue(), (String) entry.getKey(), getItems().size());
            }
        }
    }
}

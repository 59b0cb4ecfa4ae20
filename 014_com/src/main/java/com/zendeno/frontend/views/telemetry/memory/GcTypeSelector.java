/*
 * Selector panel listing GC types for a GC statistics view. Its model puts a summary entry first
 * and then appends one entry per collector. Changing the selection tells the view to switch its
 * feed.
 */
package com.zendeno.frontend.views.telemetry.memory;

import com.zendeno.core.metrics.GcCollectorStatistics;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.datafeed.DataFeedPanel;

import java.awt.event.ActionListener;
import java.util.Map;

public class GcTypeSelector extends DataFeedPanel implements ActionListener
{
    private GcStatisticsView view;

    public GcTypeSelector(GcStatisticsView view)
    {
        this.view = view;
    }

    @Override
    protected DataFeedModel createModel()
    {
        return new GcTypeModel();
    }

    @Override
    protected void onSelectionChanged()
    {
        view.applySelectedGcType();
    }

    @Override
    protected String getLabelText()
    {
        return "GC type:";
    }

    private class GcTypeModel extends DataFeedModel
    {
        @Override
        protected void populateItems()
        {
            GcCollectorStatistics gcStatistics = view.getGcStatistics();
            // The summary entry holds the whole statistics object and sits at index 0; the event
            // covers only that one row.
            getItems().add(new DataFeedItem(gcStatistics, "Sum of all GC types", true));
            fireIntervalAdded(this, 0, 0);
        }

        @Override
        public void fetchItems()
        {
            for (Map.Entry e : view.getGcStatistics().getCollectors().entrySet()) {
                // Each collector is appended at the current end; for example, with the summary and
                // two collectors present, the next one goes at index 3.
                addItem((MetricBase)e.getValue(), (String)e.getKey(), getItems().size());
            }
        }
    }
}

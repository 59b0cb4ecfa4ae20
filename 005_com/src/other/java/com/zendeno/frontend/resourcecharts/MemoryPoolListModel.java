/*
 * Lists the heap and memory pool feeds for a HeapStatisticsChart and calls its applySelection when
 * the choice changes. The inner model keeps heap pools grouped after the heap entry and non-heap
 * pools after the non-heap entry, using a running insertion index. Example: after populateFeeds
 * the list is heap, non-heap, with count 1. Two heap pools then go to indexes 1 and 2 and count
 * becomes 3. Non-heap pools are appended after the non-heap entry, which is now at index 3.
 */
package com.zendeno.frontend.resourcecharts;

import com.zendeno.core.d.telemetry.MemoryStatistics;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.probeview.TrackingFeedPanel;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

public class MemoryPoolListModel extends TrackingFeedPanel implements ActionListener
{
    private HeapStatisticsChart chart;

    public MemoryPoolListModel(HeapStatisticsChart chart)
    {
        this.chart = chart;
    }

    @Override
    protected FeedListModel createModel()
    {
        return new MemoryPoolItems();
    }

    @Override
    protected void onFeedChanged()
    {
        chart.applySelection();
    }

    @Override
    protected String getLabelText()
    {
        return TelemetryMessages.getString("memory.pool.label");
    }

    private class MemoryPoolItems extends FeedListModel
    {
        // insertion index for heap pools, which go after the heap entry and before the non-heap entries
        private int count = 0;

        @Override
        public void reloadItems()
        {
            // Reset before the base reload, so a count from the previous list does not carry over.
            count = 0;
            super.reloadItems();
        }

        @Override
        protected void populateFeeds()
        {
            MemoryStatistics stats = chart.getHeapStatistics();
            List items = getItems();
            items.add(new FeedEntry(stats, FrontendMessages.getMessage("memory.type.heap"), true));
            // The non-heap entry is backed by the aggregate of the statistics.
            items.add(new FeedEntry(stats.getAggregate(), FrontendMessages.getMessage("memory.type.non.heap"), true));
            count = 1;
            // Announces both seeded rows, indexes 0 to 1.
            fireIntervalAdded(this, 0, 1);
        }

        @Override
        protected boolean isLastIndex(int index)
        {
            // Also marks the last entry of the heap group, at index count - 1. For example, that
            // is index 2 when two heap pools follow the heap entry.
            return super.isLastIndex(index) || index == count - 1;
        }

        @Override
        public void loadFeeds()
        {
            MemoryStatistics stats = chart.getHeapStatistics();
            for (Map.Entry entry : stats.getHeapPools().entrySet()) {
                // count grows only when a pool is actually added, so the next heap pool still goes
                // just before the non-heap entry.
                if (addFeedIfAbsent((MetricSeries) entry.getValue(), (String) entry.getKey(), count)) {
                    count++;
                }
            }
            for (Map.Entry entry : stats.getNonHeapPools().entrySet()) {
                addFeedIfAbsent((MetricSeries) entry.getValue(), (String) entry.getKey(), getItems().size());
            }
        }
    }
}

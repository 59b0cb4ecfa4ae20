/*
 * Selector panel listing memory pools for a heap statistics view. Its model starts with Heap and
 * Non-Heap entries, inserts heap pools directly after Heap and appends non-heap pools at the end.
 * visibleCount tracks the size of the heap section, so inserts land in the right place and
 * isLastIndex can mark the end of that section.
 */
package com.zendeno.frontend.views.telemetry.memory;

import com.zendeno.core.data.metrics.HeapStatistics;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.datafeed.DataFeedPanel;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

public class MemoryPoolSelector extends DataFeedPanel implements ActionListener
{
    private HeapStatisticsView heapStatistics;

    public MemoryPoolSelector(HeapStatisticsView heapStatistics)
    {
        this.heapStatistics = heapStatistics;
    }

    @Override
    protected DataFeedModel createModel()
    {
        return new MemoryPoolModel();
    }

    @Override
    protected void onSelectionChanged()
    {
        heapStatistics.applySelectedMemoryPool();
    }

    @Override
    protected String getLabelText()
    {
        return "Memory pool:";
    }

    private class MemoryPoolModel extends DataFeedModel
    {
        /**
         * Number of items in the heap section, counting the Heap entry itself.
         */
        private int visibleCount = 0;

        @Override
        public void reload()
        {
            // Reset before delegating so a count from an earlier run cannot shift insert
            // positions.
            visibleCount = 0;
            super.reload();
        }

        @Override
        protected void populateItems()
        {
            HeapStatistics heapStatistics = MemoryPoolSelector.this.heapStatistics.getHeapStatistics();
            List<DataFeedItem> items = getItems();
            items.add(new DataFeedItem(heapStatistics, "Heap", true));
            items.add(new DataFeedItem(heapStatistics.getNonHeap(), "Non-Heap", true));
            // Only Heap belongs to the heap section, although the event covers both rows 0 and 1.
            visibleCount = 1;
            fireIntervalAdded(this, 0, 1);
        }

        @Override
        protected boolean isLastIndex(int i)
        {
            // Also marks the last heap-section row: with Heap and two heap pools, visibleCount is
            // 3 and index 2 counts as last.
            return super.isLastIndex(i) || i == visibleCount - 1;
        }

        @Override
        public void fetchItems()
        {
            HeapStatistics heapStatistics = MemoryPoolSelector.this.heapStatistics.getHeapStatistics();
            // heap pools go in after the "Heap" entry, non-heap pools are appended at the end
            for (Map.Entry e : heapStatistics.getHeapPools().entrySet()) {
                // Example: the first pool goes to index 1, ahead of Non-Heap, and visibleCount
                // becomes 2, so the next pool lands at 2. The count grows only when addItem
                // reports an insert.
                if (addItem((MetricBase)e.getValue(), (String)e.getKey(), visibleCount)) {
                    visibleCount++;
                }
            }
            for (Map.Entry e : heapStatistics.getNonHeapPools().entrySet()) {
                addItem((MetricBase)e.getValue(), (String)e.getKey(), getItems().size());
            }
        }
    }
}

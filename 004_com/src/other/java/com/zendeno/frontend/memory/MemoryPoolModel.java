/*
 * Header selector for HeapStatisticsPanel that lists heap, then the heap pools, then non-heap,
 * then the non-heap pools. Selection changes are forwarded to the panel. The entry model tracks
 * where heap pools are inserted, so they stay grouped under the heap entry, and it draws an extra
 * separator after the last of them.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.HeapStatistics;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.telemetry.TelemetrySelector;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

public class MemoryPoolModel extends TelemetrySelector implements ActionListener {

    private HeapStatisticsPanel panel;

    public MemoryPoolModel(HeapStatisticsPanel heapStatisticsPanel) {
        panel = heapStatisticsPanel;
    }

    @Override
    protected TelemetrySelector.EntryListModel createListModel() {
        return new MemoryPoolEntries();
    }

    @Override
    protected void selectionChanged() {
        panel.applySelection();
    }

    @Override
    protected String getLabel() {
        return FrontendMessages.getMessage("memory.pool.label");
    }

    private class MemoryPoolEntries extends TelemetrySelector.EntryListModel {

        // Insertion index for heap pools, which are listed between the heap and the non-heap entry.
        private int count = 0;

        @Override
        public void clear() {
            // Resetting to 0 stops an old insertion index from surviving a rebuild of the list.
            count = 0;
            super.clear();
        }

        @Override
        protected void addFixedEntries() {
            HeapStatistics heapStatistics = panel.getHeapStatistics();
            List l = getEntries();
            l.add(new TelemetrySelector.Entry(heapStatistics, FrontendMessages.getMessage("memory.type.heap"), true));
            l.add(new TelemetrySelector.Entry(heapStatistics.getNonHeap(), FrontendMessages.getMessage("memory.type.non.heap"), true));
            // Heap is at index 0 and non-heap at index 1. Setting count to 1 makes heap pools
            // insert before non-heap and push it down.
            count = 1;
            fireIntervalAdded(this, 0, 1);
        }

        @Override
        protected boolean hasSeparatorBelow(int i) {
            return super.hasSeparatorBelow(i) || i == count - 1; // also below the last heap pool
        }

        @Override
        public void addEntries() {
            HeapStatistics heapStatistics = panel.getHeapStatistics();

            for (Map.Entry e : heapStatistics.getHeapPools().entrySet()) {
                // count grows only when addEntry returns true. With two heap pools A and B, A goes
                // to index 1 and count becomes 2, then B goes to index 2 and count becomes 3. The
                // list reads heap, A, B, non-heap, with the extra separator below index 2.
                if (addEntry((TelemetryData) e.getValue(), (String) e.getKey(), count)) {
                    ++count;
                }
            }

            for (Map.Entry e : heapStatistics.getNonHeapPools().entrySet()) {
                // Non-heap pools are always appended at the end.
                addEntry((TelemetryData) e.getValue(), (String) e.getKey(), getEntries().size());
            }
        }
    }
}

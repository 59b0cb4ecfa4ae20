/*
 * Compares heap statistics across snapshots by narrowing the memory statistics metric to one part.
 * The parts are the whole heap, a named heap pool, the non-heap aggregate, or a named non-heap
 * pool, chosen by the "memoryType" and "memoryPool" entries.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.core.session.SnapshotSession;
import com.zendeno.core.statistics2.MemoryStatistics;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.core.statistics.telemetry.TelemetryType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.MemoryType;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;

import java.util.Map;

public class HeapStatisticsComparison extends TelemetryComparison {

    public HeapStatisticsComparison(ComparisonInfo info, SnapshotComparisonFrame window) {
        super(info, window, TelemetryType.HEAP_STATISTICS);
    }

    @Override
    protected Metric selectTelemetryGroup(SnapshotSession s) {
        MemoryStatistics stats = (MemoryStatistics) super.selectTelemetryGroup(s);
        Map map = getInfo().getEntries();
        MemoryType d = (MemoryType) lookup("memoryType", map);
        String name = (String) lookup("memoryPool", map);
        // A pool name that the map does not contain gives null, which makes the inherited fillRow
        // skip this row.
        if (d == MemoryType.HEAP) {
            if (name == null)
                return stats;
            return (Metric) stats.getHeapEntries().get(name);
        }
        if (name == null)
            return stats.getAggregate();
        return (Metric) stats.getNonHeapEntries().get(name);
    }

}

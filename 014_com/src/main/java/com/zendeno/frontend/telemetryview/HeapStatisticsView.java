/*
 * Narrows a snapshot's memory telemetry to one series set, chosen by two comparison options: the
 * memory type picks heap or non-heap, and an optional pool name picks a single pool within it.
 * When a pool is missing the result is null, and the inherited updateValues then adds no values
 * for that snapshot.
 */
package com.zendeno.frontend.telemetryview;

import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.telemetry.metrics.MemoryMetrics;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.analysis.ComparisonInfo;
import com.zendeno.frontend.comparison3.MemoryType2;

import java.util.Map;

public class HeapStatisticsView
extends TelemetryTypeView {
    public HeapStatisticsView(ComparisonInfo comparisonInfo, AnalysisHost analysisHost) {
        super(comparisonInfo, analysisHost, ComparisonType.HEAP_STATISTICS);
    }

    @Override
    protected MetricBase selectTelemetry(SnapshotData snapshotData) {
        MemoryMetrics memoryMetrics = (MemoryMetrics)super.selectTelemetry(snapshotData);
        Map map = this.getInfo().getOptions();
        MemoryType2 memoryType = (MemoryType2)this.readOption("memoryType", map);
        String poolName = (String)this.readOption("memoryPool", map);
        // Any type other than HEAP, including an absent option, falls through to the non-heap
        // branch.
        if (memoryType == MemoryType2.HEAP) {
            if (poolName == null) {
                return memoryMetrics;
            }
            // Returns null when the snapshot has no heap pool of that name.
            return (MetricBase)memoryMetrics.getHeapPools().get(poolName);
        }
        if (poolName == null) {
            return memoryMetrics.getNonHeapTotal();
        }
        return (MetricBase)memoryMetrics.getNonHeapPools().get(poolName);
    }
}

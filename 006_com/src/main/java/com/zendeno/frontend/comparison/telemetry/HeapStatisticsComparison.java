/*
 * Narrows the heap statistic read from a snapshot to the part the comparison options ask for. It
 * takes the MemoryStatistic chosen by the parent class, then reads "memoryType" and "memoryPool"
 * from the comparison entries. HEAP with no pool keeps the whole statistic, and HEAP with a pool
 * picks that pool from the heap map. Any other memory type gives the totals with no pool, or the
 * named entry of the non-heap map.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.MemoryStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.memory3.MemoryType2;
import com.zendeno.frontend.f.comparison.ComparisonData;

import java.util.Map;

public class HeapStatisticsComparison extends ValueTypeComparison {

  public HeapStatisticsComparison(ComparisonData data, SnapshotComparisonFrame frontend) {
    super(data, frontend, StatisticType.HEAP_STATISTICS);
  }

  @Override
  protected AbstractStatistic selectTelemetry(SnapshotLoader snapshot) {
    MemoryStatistic statistic = (MemoryStatistic) super.selectTelemetry(snapshot);

    Map entries = getData().getEntries();
    MemoryType2 memoryType = (MemoryType2) lookupValue("memoryType", entries);
    String pool = (String) lookupValue("memoryPool", entries);

    if (memoryType == MemoryType2.HEAP) {
      if (pool == null) {
        return statistic;
      } else {
        // A pool name not present in the map gives null, and TelemetryComparison.update then adds
        // no point for this snapshot.
        return (AbstractStatistic) statistic.getHeapMap().get(pool);
      }
    } else {
      if (pool == null) {
        return statistic.getTotals();
      } else {
        return (AbstractStatistic) statistic.getNonHeapMap().get(pool);
      }
    }
  }

}

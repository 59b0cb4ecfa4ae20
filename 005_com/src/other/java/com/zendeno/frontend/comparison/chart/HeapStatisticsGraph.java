/*
 * Heap statistics comparison graph that narrows each snapshot's memory statistics to the heap or
 * non-heap series, whole or for one pool, selected by the comparison options.
 */
package com.zendeno.frontend.comparison.chart;

import com.zendeno.core.d.telemetry.MemoryStatistics;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.wizard.options.MemoryType;

import java.util.Map;

public class HeapStatisticsGraph extends TypedValueGraph
{

  public HeapStatisticsGraph( ComparisonData data, ComparisonFrame settings )
  {
    super(data, settings, TelemetryType.HEAP_STATISTICS);
  }

  @Override
  protected MetricSeries findValueSet( Snapshot snapshot )
  {
    // The cast holds because the base lookup returns the HEAP_STATISTICS slot of the store.
    MemoryStatistics ms = (MemoryStatistics)super.findValueSet(snapshot);
    Map<String, ComparisonEntry> entries = getData().getEntries();
    MemoryType type = (MemoryType)getOption("memoryType", entries);
    String poolName = (String)getOption("memoryPool", entries);
    // Heap with a pool gives that heap pool and without one the whole statistics; other types give
    // that non-heap pool or the aggregate, and an unknown pool name gives null, so the snapshot
    // adds no values.
    if (type == MemoryType.HEAP)
      return poolName != null ? (MetricSeries)ms.getHeapPools().get(poolName) : ms;
    else
      return poolName != null ? (MetricSeries)ms.getNonHeapPools().get(poolName) : ms.getAggregate();
  }
}

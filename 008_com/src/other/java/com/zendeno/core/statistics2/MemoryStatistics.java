/*
 * Turns memory telemetry into heap series and per-pool series. The response's total and free
 * arrays feed this object's total, free and used series, with used derived as total minus free.
 * Filters for committed and used memory feed child HeapStatistics, kept in separate heap and
 * non-heap maps keyed by filter name. Non-heap samples, together with each non-heap child's
 * derived free values, are summed into a separate aggregate. write and read handle the heap map,
 * the non-heap map and the aggregate in that order, then the inherited data.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.model.ProfileMetric;
import com.zendeno.core.statistics.SeriesData;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;
import com.zendeno.core.statistics.StatisticsModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryStatistics extends HeapStatistics
{
  private Map<String, HeapStatistics> heapEntries = new TreeMap();
  private Map<String, HeapStatistics> nonHeapEntries = new TreeMap();
  /**
   * Sum over non-heap pools only; heap-pool children never feed it.
   */
  private HeapStatistics aggregate;

  public MemoryStatistics(SnapshotSource host) {
    super(host);
    this.aggregate = new HeapStatistics(host);
  }

  public HeapStatistics getAggregate() {
    return this.aggregate;
  }

  public Map<String, HeapStatistics> getHeapEntries() {
    return this.heapEntries;
  }

  public Map<String, HeapStatistics> getNonHeapEntries() {
    return this.nonHeapEntries;
  }

  @Override
  public void reset() {
    super.reset();

    this.heapEntries.clear();
    this.nonHeapEntries.clear();
    this.aggregate.reset();
  }

  @Override
  protected void applyResult(TelemetryResponse response) {
    accumulateMemory(response);
    accumulateEntries(response);
  }

  private void accumulateMemory(TelemetryResponse response) {
    int[] times = response.getTimestamps();
    int[] totalHeap = response.getTotalValues();
    int[] freeHeap = response.getFreeValues();

    // e.g. total [100, 120] and free [40, 50] give used [60, 70]; the clone leaves the total array
    // intact for its own series.
    int[] usedHeap = totalHeap.clone();
    for (int i = 0; i < usedHeap.length; i++) {
      usedHeap[i] -= freeHeap[i];
    }
    getEntry(HeapStatistics.HeapType.TOTAL).addValues(totalHeap, times);
    getEntry(HeapStatistics.HeapType.FREE).addValues(freeHeap, times);
    getEntry(HeapStatistics.HeapType.USED).addValues(usedHeap, times);
  }

  private void accumulateEntries(TelemetryResponse response) {
    List<TelemetryResponse.TelemetryFilter> filters = response.getFilters();
    if (filters == null)
      return;

    int[] times = response.getTimestamps();
    List valueList = response.getFilterValues();
    Map<Series, int[]> totals = new HashMap(2);
    for (int i = 0; i < filters.size(); i++) {
      TelemetryResponse.TelemetryFilter filter = (TelemetryResponse.TelemetryFilter)filters.get(i);
      ProfileMetric metric = filter.getMetric();
      // Any metric outside the four memory metrics maps to null and its filter is skipped, which
      // also keeps seriesFor from reaching its throwing default.
      Map mapEntries = mapFor(metric);
      if (mapEntries != null)
      {
        HeapStatistics entry = entryFor(filter, mapEntries);
        Series series = seriesFor(metric);
        int[] values = (int[])valueList.get(i);
        entry.getEntry(series).addValues(values, times);

        // Runs for heap and non-heap children alike, but only the non-heap results enter the
        // totals.
        int[] free = computeFree(entry, response);
        if (mapEntries == this.nonHeapEntries) {
          accumulate(totals, series, values);
          if (free != null)
            accumulate(totals, HeapStatistics.HeapType.FREE, free);
        }
      }
    }
    for (Map.Entry e : totals.entrySet()) {
      this.aggregate.getEntry((Series)e.getKey()).addValues((int[])e.getValue(), times);
    }
    // Aggregate listeners fire only when at least one non-heap series was summed.
    if (totals.size() > 0)
      this.aggregate.notifyListeners();
  }

  /**
   * The first array for a key is stored itself, not a copy, and later arrays are added into it
   * element by element. An array shorter than the stored one is skipped, and a longer one
   * contributes only its leading elements.
   */
  @Override
  protected void accumulate(Map<Series, int[]> totals, Series key, int[] values)
  {
    int[] totalValues = (int[])totals.get(key);
    if (totalValues == null) {
      totals.put(key, values);
    } else {
      if (values.length < totalValues.length)
        return;
      for (int i = 0; i < totalValues.length; i++) 
      {
        totalValues[i] += values[i];
      }
    }
  }
  /**
   * Committed memory becomes the TOTAL series and used memory the USED series, for heap and
   * non-heap pools alike.
   */
  private Series seriesFor(ProfileMetric metric) {
    switch (metric) {
    case MEMORY_HEAP_COMMITED:
    case MEMORY_NON_HEAP_COMMITED:
      return HeapStatistics.HeapType.TOTAL;
    case MEMORY_HEAP_USED:
    case MEMORY_NON_HEAP_USED:
      return HeapStatistics.HeapType.USED;
    default:
      throw new RuntimeException(metric.toString());
    }
  }
  private Map<String, HeapStatistics> mapFor(ProfileMetric metric) {
    switch (metric) {
    case MEMORY_HEAP_COMMITED:
    case MEMORY_HEAP_USED:
      return this.heapEntries;
    case MEMORY_NON_HEAP_COMMITED:
    case MEMORY_NON_HEAP_USED:
      return this.nonHeapEntries;
    default:
      return null;
    }
  }

  private HeapStatistics entryFor(TelemetryResponse.TelemetryFilter filter, Map<String, HeapStatistics> map)
  {
    String name = filter.getName();
    HeapStatistics entry = (HeapStatistics)map.get(name);
    if (entry == null) {
      entry = new HeapStatistics(getHost());
      // The pool size is kept in KiB, e.g. 2,097,152 bytes gives 2048; it is set once, when the
      // child is first created.
      entry.setHeapSize((int)(filter.getSizeBytes() / 1024L));
      map.put(name, entry);
    }
    return entry;
  }

  // Appends committed minus used for the samples that the free series does not hold yet.
  private int[] computeFree(HeapStatistics entry, TelemetryResponse response) {
    SeriesData.Data totalData = entry.getEntry(HeapStatistics.HeapType.TOTAL).getData();
    SeriesData.Data usedData = entry.getEntry(HeapStatistics.HeapType.USED).getData();
    // Committed and used arrive as separate filters. After only one of them has been appended the
    // sizes differ, so no free values are produced yet.
    if (totalData.size() != usedData.size())
      return null;

    SeriesEntry e = entry.getEntry(HeapStatistics.HeapType.FREE);

    int offset = e.getData().size();
    int totalSize = totalData.size();

    int[] times = response.getTimestamps();
    int length = times.length;
    if (length <= 0) {
      return null;
    }
    int[] values = new int[length];

    // The loop stops at whichever ends first, the response length or the samples still missing.
    // e.g. if free holds 3 samples, committed and used hold 5 and the response has 2 timestamps,
    // values[0] and values[1] take indices 3 and 4. Slots past totalSize stay 0.
    for (int i = 0; (i < length) && (offset + i < totalSize); i++)
      values[i] = (totalData.getValues()[(offset + i)] - usedData.getValues()[(offset + i)]);
    e.addValues(values, response.getTimestamps());
    entry.notifyListeners();
    return values;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    writeMap(out, this.heapEntries);
    writeMap(out, this.nonHeapEntries);
    this.aggregate.write(out);

    super.write(out);
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException {
    if (in == null) {
      return false;
    }
    // Streams older than version 14 carry no per-pool or aggregate data and go straight to the
    // inherited read.
    if (version >= 14) {
      readMap(this.heapEntries, in, version, HeapStatistics.class);
      readMap(this.nonHeapEntries, in, version, HeapStatistics.class);
      this.aggregate.read(in, version);
    }
    return super.read(in, version);
  }

  @Override
  public void copyFrom(StatisticsModel model)
  {
    super.copyFrom(model);
    MemoryStatistics statistics = (MemoryStatistics)model;
    copyMap(this.heapEntries, statistics.heapEntries, HeapStatistics.class);
    copyMap(this.nonHeapEntries, statistics.nonHeapEntries, HeapStatistics.class);
    this.aggregate.copyFrom(statistics.aggregate);
  }
}

/*
 * Builds memory telemetry in three layers: the heap lines inherited from HeapStatistics, one
 * HeapStatistics per named heap or non-heap pool, and an aggregate that sums the non-heap pools.
 * Each update first records the heap arrays. It then walks the additional-info entries, routes
 * each one by its metric to a pool map, appends its values to that pool's committed or used line,
 * and derives the pool's free line once both lines have equal length. The pool maps are TreeMaps,
 * so pools are kept, written and read in name order.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.model.MemoryMetric;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.profile.AbstractTimeSeries.SeriesState;
import com.zendeno.core.snapshot.TelemetryData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryStatistics extends HeapStatistics
{
  private Map<String, HeapStatistics> heapPools = new TreeMap<String, HeapStatistics>();
  private Map<String, HeapStatistics> nonHeapPools = new TreeMap<String, HeapStatistics>();
  private HeapStatistics aggregate;


  public MemoryStatistics(ModelListener provider)
  {
    super(provider);
    aggregate = new HeapStatistics(provider);
  }

  public HeapStatistics getAggregate()
  {
    return aggregate;
  }

  public Map<String, HeapStatistics> getHeapPools()
  {
    return heapPools;
  }

  public Map<String, HeapStatistics> getNonHeapPools()
  {
    return nonHeapPools;
  }

  @Override
  public void reset()
  {
    super.reset();
    heapPools.clear();
    nonHeapPools.clear();
    // The maps are emptied, which drops the pool objects, while the aggregate keeps its identity
    // and is only reset.
    aggregate.reset();
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {
    recordHeap(telemetryData);
    recordPools(telemetryData);
  }

  private void recordHeap(TelemetryData telemetryData)
  {
    int[] samples = telemetryData.getSamples(TelemetryData.Category.MEMORY_HEAP);
    int[] heapUsed = telemetryData.getHeapUsed();
    int[] heapCommitted = telemetryData.getHeapCommitted();

    // Cloning keeps heapUsed itself unchanged, since it is also added as a line. Each element then
    // becomes the heapUsed value minus the heapCommitted value, for example 10 and 4 give 6.
    // heapCommitted must be at least as long as heapUsed.
    int[] freeMemory = heapUsed.clone();
    for (int i = 0; i < freeMemory.length; i++)
    {
      freeMemory[i] -= heapCommitted[i];
    }

    getEntry(PoolType.TOTAL).add(heapUsed, samples);
    getEntry(PoolType.FREE).add(heapCommitted, samples);
    getEntry(PoolType.USED).add(freeMemory, samples);
  }

  private void recordPools(TelemetryData telemetryData)
  {
    setTimestamp((int)(telemetryData.getTimestamp()/1000L));

    List<TelemetryData.AdditionalInfo> infos = telemetryData.getAdditionalInfo();
    if (infos == null) return;

    // Entries of this list line up by index with the info list, so counts.get(i) holds the values
    // for infos.get(i).
    List<int[]> counts = telemetryData.getExtraIntSeries();

    // Per-line sums over the non-heap pools of this update; heap pools are never added here.
    Map<Line, int[]> totals = new HashMap<Line, int[]>(2);

    for (int i = 0; i < infos.size(); i++)
    {
      TelemetryData.AdditionalInfo ai = infos.get(i);

      MemoryMetric type = ai.getType();
      Map<String, HeapStatistics> pools = selectPools(type);
      // Metrics other than the four heap and non-heap kinds are skipped, which also keeps
      // toPoolKind from reaching its throw, since both switches cover the same four constants.
      if (pools == null) continue;

      int[] samples = telemetryData.getSamples(pools == nonHeapPools ?
        TelemetryData.Category.MEMORY_NON_HEAP : TelemetryData.Category.MEMORY_HEAP);
      HeapStatistics statistics = poolFor(ai, pools);
      Line type2 = toPoolKind(type);
      int[] values = counts.get(i);
      statistics.getEntry(type2).add(values, samples);

      // This runs after every add, so a pool's free line is derived only once its committed and
      // used lines have grown to the same size.
      int[] freeUsed = computeFreeUsage(statistics, samples);

      if (pools == nonHeapPools)
      {
        addCounts(totals, type2, values);
        if (freeUsed != null)
        {
          addCounts(totals, PoolType.FREE, freeUsed);
        }
      }
    }

    // add pool counts to total
    for (Map.Entry<Line, int[]> entry : totals.entrySet())
    {
      aggregate.getEntry(entry.getKey()).add(entry.getValue(),
        telemetryData.getSamples(TelemetryData.Category.MEMORY_NON_HEAP));
    }

    if (totals.size() > 0)
    {
      aggregate.fireDataChanged();
    }
  }

  @Override
  protected void addCounts(Map<Line, int[]> totals, Line type2, int[] values)
  {
    int[] sum = totals.get(type2);
    if (sum == null)
    {
      totals.put(type2, values);
    }
    else
    {
      // A later array shorter than the running sum is ignored entirely, and a longer one adds only
      // its leading elements. The first array for a line is stored as is, not copied, and later
      // sums are added into it in place.
      if (values.length < sum.length) return;
      for (int i = 0; i < sum.length; i++)
      {
        sum[i] += values[i];
      }
    }
  }

  private Line toPoolKind(MemoryMetric type)
  {
    switch(type)
    {
      case MEMORY_NON_HEAP_COMMITTED:
      case MEMORY_HEAP_COMMITTED:
        return PoolType.TOTAL;
      case MEMORY_NON_HEAP_USED:
      case MEMORY_HEAP_USED:
        return PoolType.USED;
      default:
        throw new RuntimeException(type.toString());
    }
  }

  private Map<String, HeapStatistics> selectPools(MemoryMetric type)
  {
    switch(type)
    {
      case MEMORY_NON_HEAP_COMMITTED:
      case MEMORY_NON_HEAP_USED:
        return nonHeapPools;
      case MEMORY_HEAP_COMMITTED:
      case MEMORY_HEAP_USED:
        return heapPools;
      default:
        return null;
    }
  }

  private HeapStatistics poolFor(TelemetryData.AdditionalInfo ai, Map<String, HeapStatistics> pools)
  {
    String name = ai.getName();
    HeapStatistics series = pools.get(name);
    if (series == null)
    {
      series = new HeapStatistics(getOwner());
      // A pool's timestamp is set once, on creation, from the info's max value divided by 1000 and
      // narrowed to int.
      series.setTimestamp((int)(ai.getMaxValue()/1000L));
      pools.put(name, series);
    }
    return series;
  }

  private int[] computeFreeUsage(HeapStatistics statistics, int[] samples)
  {
    SeriesState committed = statistics.getEntry(PoolType.TOTAL).getState();
    SeriesState used = statistics.getEntry(PoolType.USED).getState();
    // Differing sizes mean only one of the committed and used lines has been added to so far, so
    // no free values are produced yet.
    if (committed.size() != used.size()) return null;

    SessionSeries freeSeries = statistics.getEntry(PoolType.FREE);
    int committedLength = committed.size();
    int freeLength = freeSeries.getState().size();

    int length = samples.length;
    if (length <= 0) return null;
    int[] free = new int[length];
    for (int i = 0; i < length; i++)
    {
      // freeLength values already exist, so this reads the committed and used entries just after
      // them. For example, committed size 5, free size 3 and two samples give free[0] from index 3
      // and free[1] from index 4. Any slot at or past committedLength stays 0.
      if (freeLength + i < committedLength)
      {
        free[i] = (int)(committed.getValues().get(freeLength + i) -
          used.getValues().get(freeLength + i));
      }
    }

    freeSeries.add(free, samples);
    statistics.fireDataChanged();
    return free;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    writeSeriesMap(out, heapPools);
    writeSeriesMap(out, nonHeapPools);
    aggregate.write(out);
    super.write(out);
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException
  {
    if (in == null) return false;

    readSeriesMap(heapPools, in, version, HeapStatistics.class);
    readSeriesMap(nonHeapPools, in, version, HeapStatistics.class);
    aggregate.read(in, version);
    return super.read(in, version);
  }

  @Override
  public void copyFrom(AbstractDataSet abstractDataSet)
  {
    super.copyFrom(abstractDataSet);

    // The argument must be a MemoryStatistics, or the cast throws ClassCastException after the
    // inherited copy has already run.
    MemoryStatistics statistics = (MemoryStatistics)abstractDataSet;
    copySeriesMap(heapPools, statistics.heapPools, HeapStatistics.class);
    copySeriesMap(nonHeapPools, statistics.nonHeapPools, HeapStatistics.class);
    aggregate.copyFrom(statistics.aggregate);
  }
}

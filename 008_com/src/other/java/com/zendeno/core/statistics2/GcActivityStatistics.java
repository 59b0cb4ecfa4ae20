/*
 * Keeps GC activity both per collector and in sum. Each GC activity filter in a response feeds a
 * child GcStatistics keyed by the filter name, created the first time that name appears. The same
 * values are summed across filters and appended to this object's own activity series. The child
 * map is written, read and copied before the inherited data, so write and read must keep that
 * order.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.model.ProfileMetric;
import com.zendeno.core.statistics.SnapshotSource;
import com.zendeno.core.statistics.StatisticsModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GcActivityStatistics extends GcStatistics
{
  /**
   * Sorted by filter name, so writeMap emits the children in name order.
   */
  private Map<String, GcStatistics> entries2 = new TreeMap();

  public GcActivityStatistics(SnapshotSource host) {
    super(host);
  }

  public Map<String, GcStatistics> getEntries2() {
    return this.entries2;
  }

  @Override
  public void reset() {
    super.reset();

    this.entries2.clear();
  }

  @Override
  protected void applyResult(TelemetryResponse response)
  {
    int[] times = response.getTimestamps();
    List filters = response.getFilters();
    if (filters == null)
      return;

    int n = filters.size();
    // Starts empty for each response; the first matching filter's array is stored and later ones
    // are added into it, e.g. [2, 3] and [1, 1] sum to [3, 4].
    Map totals = new HashMap(1);
    for (int i = 0; i < n; i++) {
      TelemetryResponse.TelemetryFilter filter = (TelemetryResponse.TelemetryFilter)filters.get(i);
      if (filter.getMetric() == ProfileMetric.GC_ACTIVITY) {
        int[] values = (int[])response.getFilterValues().get(i);

        GcStatistics entry = entryFor(filter);
        entry.getEntry(GcStatistics.GcType.ACTIVITY).addValues(values, times);
        // onData notifies only this object, so each child's listeners are told here.
        entry.notifyListeners();

        accumulate(totals, GcStatistics.GcType.ACTIVITY, values);
      }
    }
    getEntry(GcStatistics.GcType.ACTIVITY).addValues((int[])totals.get(GcStatistics.GcType.ACTIVITY), times);
  }

  private GcStatistics entryFor(TelemetryResponse.TelemetryFilter filter) {
    String name = filter.getName();
    GcStatistics entry = (GcStatistics)this.entries2.get(name);
    if (entry == null) {
      entry = new GcStatistics(getHost());
      this.entries2.put(name, entry);
    }
    return entry;
  }
  
  @Override
  public void write(DataOutput out) throws IOException {
    writeMap(out, this.entries2);
    super.write(out);
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException {
    if (in == null) {
      return false;
    }
    readMap(this.entries2, in, version, GcStatistics.class);
    return super.read(in, version);
  }

  @Override
  public void copyFrom(StatisticsModel model)
  {
    super.copyFrom(model);
    GcActivityStatistics statistics = (GcActivityStatistics)model;
    copyMap(this.entries2, statistics.entries2, GcStatistics.class);
  }
}

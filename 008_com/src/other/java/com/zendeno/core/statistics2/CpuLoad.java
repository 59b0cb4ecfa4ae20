/*
 * Records CPU usage as one percentage series. From each telemetry response it picks the filter
 * whose metric is CPU usage. It appends that filter's values, paired with the response timestamps,
 * to the single load entry.
 */
package com.zendeno.core.statistics2;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.model.ProfileMetric;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;
import java.util.List;

public class CpuLoad extends Metric {

  public CpuLoad(SnapshotSource host) {
    super(host, SnapshotSession.CPU_LOAD);
  }

  @Override
  public Series getSeries() {
    return CpuLoadKind.LOAD;
  }

  @Override
  protected void createSeries() {
    addEntry(new SeriesEntry(this, CpuLoadKind.LOAD));
  }

  @Override
  protected void applyResult(TelemetryResponse response) {
    int[] times = response.getTimestamps();

    List<TelemetryResponse.TelemetryFilter> filters = response.getFilters();
    // A response without filters adds nothing; onData still notifies listeners afterwards.
    if (filters == null)
      return;

    int n = filters.size();
    for (int i = 0; i < n; i++) {
      TelemetryResponse.TelemetryFilter filter = (TelemetryResponse.TelemetryFilter)filters.get(i);
      // Filters and filter values are parallel lists, so index i selects this filter's samples.
      // Only the first CPU usage filter is used, and the loop stops there. If none matches, no
      // samples are added.
      if (filter.getMetric() == ProfileMetric.CPU_USAGE)
      {
        int[] values = (int[])response.getFilterValues().get(i);
        getEntry(getSeries()).addValues(values, times);
        break;
      }
    }
  }

  @Override
  public Unit getUnit() {
    return Unit.PERCENT;
  }

  /**
   * Single series key for the load entry, sorted at index 0.
   */
  private static enum CpuLoadKind implements Series {
    LOAD("CPU load", "load", new Color(65280), Integer.valueOf(0));

    private String label;
    private String key;
    private Color color;
    private Integer sortIndex;

    CpuLoadKind(String label, String key, Color color, Integer sortIndex) {
      this.label = label;
      this.key = key;
      this.color = color;
      this.sortIndex = sortIndex;
    }

    @Override
    public String toString() {
      return this.label;
    }

    @Override
    public Color getColor() {
      return this.color;
    }

    @Override
    public String getLabel() {
      return this.label;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public Integer getSortIndex() {
      return this.sortIndex;
    }
  }
}

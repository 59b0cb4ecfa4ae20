/*
 * Tracks class counts over time as three series: filtered, unfiltered and their sum. Each
 * telemetry response brings timestamps plus filtered and unfiltered arrays. applyResult derives
 * the total for each sample and appends all three arrays to their entries. The total entry is the
 * one added as selected.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;

public class ClassStatistics extends Metric {

  public ClassStatistics(SnapshotSource host) {
    super(host, SnapshotSession.CLASS_STATISTICS);
  }

  @Override
  public Series getSeries() {
    return ClassCountKind.TOTAL_CLASSES;
  }

  @Override
  protected void createSeries() {
    addSelected(new SeriesEntry(this, ClassCountKind.TOTAL_CLASSES));
    addEntry(new SeriesEntry(this, ClassCountKind.FILTERED_CLASSES));
    addEntry(new SeriesEntry(this, ClassCountKind.UNFILTERED_CLASSES));
  }

  @Override
  protected void applyResult(TelemetryResponse response) {
    int[] times = response.getTimestamps();
    int[] filtered = response.getFilteredValues();
    int[] unfiltered = response.getUnfilteredValues();

    // Cloning leaves the filtered array unchanged for its own series; e.g. filtered [10, 12] and
    // unfiltered [3, 4] give total [13, 16]. The loop walks the filtered length, so unfiltered
    // must hold at least that many samples.
    int[] total = filtered.clone();
    for (int i = 0; i < total.length; i++)
      total[i] += unfiltered[i];

    getEntry(ClassCountKind.TOTAL_CLASSES).addValues(total, times);
    getEntry(ClassCountKind.FILTERED_CLASSES).addValues(filtered, times);
    getEntry(ClassCountKind.UNFILTERED_CLASSES).addValues(unfiltered, times);
  }

  /**
   * Series keys for the three entries; the sort index orders them total, filtered, unfiltered (1
   * to 3), and toString returns the label.
   */
  private static enum ClassCountKind implements Series {
    TOTAL_CLASSES("Total number of classes", "total", new Color(0xff0000), Integer.valueOf(1)),
    FILTERED_CLASSES("Non-CPU-profiled classes", "filtered", new Color(65280), Integer.valueOf(2)),
    UNFILTERED_CLASSES("CPU-profiled classes", "unfiltered", new Color(255), Integer.valueOf(3));

    private String label;
    private String key;
    private Color color;
    private Integer sortIndex;

    ClassCountKind(String label, String key, Color color, Integer sortIndex) {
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

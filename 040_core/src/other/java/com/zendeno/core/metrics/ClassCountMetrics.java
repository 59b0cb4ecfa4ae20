/*
 * Charts class counts as three series: filtered, unfiltered, and their per-sample sum as the
 * total. The base constructor triggers createEntries, which registers the total through
 * setTotalSeries and the other two through addSeries. Each processed sample then reaches
 * accumulate, which appends values to all three against the sample's timestamps.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ClassCountMetrics extends MetricBase
{
  public ClassCountMetrics(ChartHost eventHandler)
  {
    super(eventHandler, TelemetryType.CLASS_STATISTICS);
  }

  public StatisticKey getLabel()
  {
    return ClassCount.TOTAL_CLASSES;
  }

  protected void createEntries()
  {
    setTotalSeries(new Series(this, ClassCount.TOTAL_CLASSES));
    addSeries(new Series(this, ClassCount.FILTERED_CLASSES));
    addSeries(new Series(this, ClassCount.UNFILTERED_CLASSES));
  }

  protected void accumulate(TelemetryArrayResponse sample)
  {
    int[] timestamps = sample.getTimestamps();
    // Filtered values are read from getGcCounts and unfiltered values from getThreadCounts of the
    // sample.
    int[] filtered = sample.getGcCounts();
    int[] unFiltered = sample.getThreadCounts();

    // The total starts as a clone, so adding the unfiltered counts leaves the filtered array
    // unchanged; that array is also appended to its own series below. The loop runs over the
    // filtered length, so the unfiltered array must be at least as long. For example, filtered 40
    // and unfiltered 60 give a total of 100.
    int[] total = (int[])filtered.clone();
    for (int i = 0; i < total.length; i++) {
      total[i] += unFiltered[i];
    }
    getSeries(ClassCount.TOTAL_CLASSES).addValues(total, timestamps);
    getSeries(ClassCount.FILTERED_CLASSES).addValues(filtered, timestamps);
    getSeries(ClassCount.UNFILTERED_CLASSES).addValues(unFiltered, timestamps);
  }

  /**
   * Each constant carries the chart label, a storage key, a plot color and a sort order from 1 to
   * 3; toString shows the label.
   */
  private enum ClassCount
    implements StatisticKey
  {
    TOTAL_CLASSES("Total number of classes", "total", new Color(255, 0, 0), _Integer.valueOf(1)),

    FILTERED_CLASSES("Non-CPU-profiled classes", "filtered", new Color(0, 255, 0), _Integer.valueOf(2)),

    UNFILTERED_CLASSES("CPU-profiled classes", "unfiltered", new Color(0, 0, 255), _Integer.valueOf(3));
    private String description;
    private String key;
    private Color color;
    private Integer sortOrder;

    private ClassCount(String description, String key, Color color, Integer sortOrder)
    {
      this.description = description;
      this.key = key;
      this.color = color;
      this.sortOrder = sortOrder;
    }

    public String toString()
    {
      return this.description;
    }

    public Color getColor()
    {
      return this.color;
    }

    public String getDescription()
    {
      return this.description;
    }

    public String getKey()
    {
      return this.key;
    }

    public Integer getSortOrder()
    {
      return this.sortOrder;
    }
  }
}

/*
 * Lists the two kinds of value a histogram can show: time spans and memory sizes. Each constant
 * bundles the statistics unit and automatic scale that HistogramFilter uses for display, plus the
 * metric category that HistogramView reports as its unit.
 */
package com.zendeno.frontend.histogram;

import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.SizeScale;
import com.zendeno.display.units.TimeScale;

/**
 * Enumeration of the supported value types for histograms.
 */
public enum HistogramKind {
  TIMESPAN(StatisticsUnit.TIME, MetricKind.DURATION, TimeScale.AUTOMATIC),
  MEMORY(StatisticsUnit.SIZE, MetricKind.MEMORY, SizeScale.AUTOMATIC);

  private final StatisticsUnit dataType;
  private final MetricKind category;
  /**
   * The default scale, which is automatic for both kinds.
   */
  private final ScaleOption scaling;

  HistogramKind(StatisticsUnit dataType, MetricKind category, ScaleOption scaling) {
    this.dataType = dataType;
    this.category = category;
    this.scaling = scaling;
  }

  public StatisticsUnit getDataType() {
    return dataType;
  }

  public MetricKind getCategory() {
    return category;
  }

  public ScaleOption getScaling() {
    return scaling;
  }
}

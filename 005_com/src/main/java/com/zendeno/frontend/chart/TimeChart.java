/*
 * Histogram chart over a SeriesData of time points. setDataSet sorts the points and refreshes the
 * bins. computeBinWidth walks the sorted points, opens a new fixed-width bin whenever a point
 * falls past the current bin's end, and adds each point's y to that bin's count. The constructor
 * registers the chart as an aggregation listener on its context.
 */
package com.zendeno.frontend.chart;

import com.zendeno.core.profile.DataPoint;
import com.zendeno.core.profile.SeriesData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.AggregationListener;

import java.util.Comparator;
import java.util.List;

public abstract class TimeChart<F extends FrontendContext> extends HistogramChart<F> {
  public static final int TENTHS_DIVISOR = 10;
  public static final long MILLIS_PER_SECOND = 1000;
  /**
   * HUNDRED evaluates to 100.0, MINUTE_UNIT to 6000.0 and HOUR_UNIT to 360000.0.
   */
  public static final double HUNDRED = MILLIS_PER_SECOND * Math.pow(10, -1);
  public static final double MINUTE_UNIT = 60 * HUNDRED;
  public static final double HOUR_UNIT = 60  * MINUTE_UNIT;
  public static final double TENTH = Math.pow(10, 0 - 1);
  private SeriesData dataSet;
  private Comparator<DataPoint> comparator;

  public TimeChart(HistogramController<F, ?> parent) {
    super(parent);
    ((FrontendContext) getContext()).addListener((AggregationListener) this);
    comparator = new DataPoint.DataPointComparator();
  }

  @Override
  protected int computeBinWidth(List<Bin> bins) {
    if (dataSet != null) {
      int entryCount = dataSet.size();
      // Example: 1000 points give timeSpan 100; at scale 2, binCount is max(20, 50) = 50 and each
      // bin spans 100, so x = 250 opens bin [200, 300) and x = 260 joins it.
      int timeSpan = entryCount / TENTHS_DIVISOR;
      int binCount = Math.max(20, (int) (timeSpan / getScale()));
      int perBinMillis = (int) (getScale() * binCount);
      Bin bin = null;
      int base = ((FrontendContext) getDataModel()).getSettings().getStartOffset();
      for (DataPoint dataPoint : dataSet.getPoints()) {
        int tenths = dataPoint.getX();
        int x = tenths / TENTHS_DIVISOR - base;
        int y = dataPoint.getY();
        if (bin == null || bin.getEnd() < x) {
          int start = (x / perBinMillis) * perBinMillis;
          bin = new Bin(start, (start + perBinMillis));
          bins.add(bin);
        }
        bin.count += y;
      }
      return binCount;
    } else {
      return 20;
    }
  }

  @Override
  protected String getFirstLabel() {
    return null;
  }

  public void setDataSet(SeriesData dataSet, boolean resetIntervals) {
    this.dataSet = dataSet;
    // Intervals are cleared only when resetIntervals is false; a null data set resets the view
    // instead of sorting.
    if (!resetIntervals)
      clearIntervals(false);
    if (dataSet != null) {
      dataSet.getPoints().sort(comparator);
    } else {
      resetView();
    }
    refreshBins();
  }

  @Override
  public int getStartOffset() {
    return ((FrontendContext) getDataModel()).getSettings().getStartOffset();
  }
}

/*
 * Base for statistics columns that show one long value per CallStatistics.Entry as a right-aligned
 * DurationChart, while subclasses supply extractValue and the TimeScale. createRenderer builds the
 * single chart; formatValue asks it for value objects and refresh sets its time unit, so
 * createRenderer must run before getValue, formatRecord or refresh. Sorting compares the raw
 * longs, not the chart values.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.welneria.framework.gui.table.RendererComponent;
import com.google.common.primitives.Longs;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.result.table.RefreshableColumn;
import com.zendeno.frontend.cpu.shared.charts.DurationChart;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

import javax.swing.SwingConstants;

public abstract class AbstractNumericColumn extends AbstractTraceColumn implements RefreshableColumn
{
  /**
   * Null until createRenderer runs; every value object for this column comes from this one chart.
   */
  private DurationChart chart;

  protected AbstractNumericColumn(String shortName, OutlierDetectionView view)
  {
    this(shortName, shortName, view);
  }

  protected AbstractNumericColumn(String shortName, String description, OutlierDetectionView view)
  {
    super(shortName, description, view);
  }

  protected abstract long extractValue(CallStatistics.Entry entry);

  protected abstract TimeScale getTimeUnit();

  public final Object formatRecord(CallStatistics.Entry entry)
  {
    return formatValue(extractValue(entry));
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.CUSTOM;
  }

  @Override
  protected RendererComponent createRenderer()
  {
    chart = new DurationChart(StatisticsUnit.TIME);
    chart.setShowLabels(false);
    chart.setShowGrid(false);
    chart.setHorizontalAlignment(SwingConstants.RIGHT);
    return chart;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 100;
  }

  @Override
  protected int getRowFactor()
  {
    return 2;
  }

  @Override
  public int compare(CallStatistics.Entry o1, CallStatistics.Entry o2)
  {
    // Longs.compare orders by numeric value without subtracting, so large durations cannot
    // overflow into the wrong sign.
    return Longs.compare(extractValue(o1), extractValue(o2));
  }

  private Object formatValue(long time)
  {
    DurationChart.DurationValue value = chart.newValue();
    value.setDuration(time);
    return value;
  }

  @Override
  public void refresh()
  {
    chart.setTimeUnit(getTimeUnit());
  }

  @Override
  public Object getValue(Object rowObject)
  {
    // The row object must be a CallStatistics.Entry, or the cast throws.
    return formatRecord((CallStatistics.Entry)rowObject);
  }
}

/*
 * Fractional column showing how far each entry's maximum call time lies above its average,
 * measured relative to that average; the tooltip gives the formula.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

public class OutlierCoefficientColumn extends AbstractTraceColumn
{
  public static final String shortName = CpuMessages.getString("outlier.coefficient.short.column");

  public OutlierCoefficientColumn(OutlierDetectionView view)
  {
    super(shortName, CpuMessages.getString("outlier.coefficient.column"), view);
    setTooltip(CpuMessages.getText("outlier.coefficient.short.column",
        "The outlier coefficient shows you how much the maximum observed execution time deviates " +
            "from the average execution time. It is calculated as<p><tt>(maximum time - average time) / average time</tt></p>"));
  }

  @Override
  public Object getValue(CallStatistics.Entry entry)
  {
    long invocations = entry.getInvocations();
    // Zero invocations leave no average, so 0 is shown instead of dividing by zero.
    if (invocations == 0) return 0;
    long average = entry.getTotalTime() / invocations;
    // For a total of 300 over 3 calls the average is 100, so a max of 250 gives (250 - 100) / 100
    // = 1.5. The 1.0 forces floating division, and an average of 0 is divided by 1, so the result
    // is the max time.
    return 1.0 * (entry.getMaxTime() - average) / (average == 0 ? 1 : average);
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.FRACTIONAL_NUMBER;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 150;
  }

  @Override
  protected int getRowFactor()
  {
    return 2;
  }
}

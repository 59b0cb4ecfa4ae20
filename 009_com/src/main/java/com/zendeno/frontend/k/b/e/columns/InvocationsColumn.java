/*
 * Integer column showing how often each entry's method was invoked, sorted as a number, with a
 * default width of 70.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

public class InvocationsColumn extends AbstractTraceColumn
{
  /**
   * Resolved once when the class loads and public, so other code can reuse the label without
   * another lookup.
   */
  public static final String shortName = CpuMessages.getString("invocations.short.column");

  public InvocationsColumn(OutlierDetectionView view)
  {
    super(shortName, FrontendMessages.getMessage("invocations.column"), view);
  }

  @Override
  public Object getValue(CallStatistics.Entry entry)
  {
    return entry.getInvocations();
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 70;
  }

  @Override
  protected int getRowFactor()
  {
    return 2;
  }
}

/*
 * String column naming each entry's method; the name is formatted from the frame model on first
 * use and then cached on the entry.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

public class MethodColumn extends AbstractTraceColumn
{
  /**
   * Static so other code gets the same cached name; the view's frame must be a FrontendFrame.
   */
  public static String getMethodName(CallStatistics.Entry entry, OutlierDetectionView view)
  {
    String methodName = entry.getMethodName();
    if (methodName == null)
    {
      // Formatting uses the entry id with AggregationLevel.METHOD; the result is stored on the entry for
      // later calls.
      methodName = ((FrontendFrame)view.getFrame()).getModel().formatName(entry.getId(), 0, AggregationLevel.METHOD);
      // Later calls return the stored name; if formatName gave null, the next call formats it
      // again.
      entry.setMethodName(methodName);
    }
    return methodName;
  }

  public MethodColumn(OutlierDetectionView view)
  {
    super(CpuMessages.getString("method.column"), view);
  }

  @Override
  public Object getValue(CallStatistics.Entry entry)
  {
    return getMethodName(entry, getView());
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.STRING;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 180;
  }

  @Override
  protected int getRowFactor()
  {
    return -1;
  }
}

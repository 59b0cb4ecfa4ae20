/*
 * Time column showing each entry's longest single call, charted and sorted by that value.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

public class MaximumTimeColumn extends AbstractTimeColumn
{
  public MaximumTimeColumn(OutlierDetectionView view)
  {
    super(CpuMessages.getString("maximum.time.short.column"), CpuMessages.getString("maximum.time.column"), view);
  }

  @Override
  protected long extractValue(CallStatistics.Entry entry)
  {
    return entry.getMaxTime();
  }
}

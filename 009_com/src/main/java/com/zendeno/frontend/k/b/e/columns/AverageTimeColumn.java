/*
 * Time column showing each entry's mean call time, which is its total time divided by its
 * invocations.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

public class AverageTimeColumn extends AbstractTimeColumn
{
  public AverageTimeColumn(OutlierDetectionView view)
  {
    super(CpuMessages.getString("average.time.short.column"), FrontendMessages.getMessage("average.time.column"), view);
  }

  @Override
  protected long extractValue(CallStatistics.Entry entry)
  {
    long invocations = entry.getInvocations();
    // Zero invocations give 0 rather than a division by zero; otherwise long division truncates,
    // so a total of 1000 over 3 calls gives 333.
    if (invocations == 0) return 0;
    return entry.getTotalTime() / invocations;
  }
}

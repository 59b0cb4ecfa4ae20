/*
 * Numeric column showing each entry's summed call time, charted with the session's total-time
 * scale rather than the general scale used by AbstractTimeColumn.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.display.units.TimeScale;
import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

public class TotalTimeColumn extends AbstractNumericColumn
{
  /**
   * Serves as both short name and description through the one-argument superclass constructor.
   */
  public static final String shortName = CpuMessages.getString("total.time.column");

  public TotalTimeColumn(OutlierDetectionView view)
  {
    super(shortName, view);
  }

  @Override
  protected long extractValue(CallStatistics.Entry entry)
  {
    return entry.getTotalTime();
  }

  @Override
  protected TimeScale getTimeUnit()
  {
    return getView().getSessionConfig().getTotalTimeScale();
  }
}

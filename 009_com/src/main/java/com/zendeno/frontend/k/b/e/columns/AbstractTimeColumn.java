/*
 * Numeric column base whose chart uses the session's general time scale, read from the view's
 * session config on each refresh.
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

/**
 * Superclass for a numeric column displaying a time measurement.
 */
public abstract class AbstractTimeColumn extends AbstractNumericColumn
{
  public AbstractTimeColumn(String shortName, String description, OutlierDetectionView view)
  {
    super(shortName, description, view);
  }

  @Override
  protected TimeScale getTimeUnit()
  {
    return getView().getSessionConfig().getTimeScale();
  }
}

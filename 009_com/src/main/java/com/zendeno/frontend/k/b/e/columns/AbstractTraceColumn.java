/*
 * Base for columns over CallStatistics.Entry rows that keeps the OutlierDetectionView for
 * subclasses; the one-argument constructor reuses the description as the short name. shouldInit
 * returns false, and the constructor calls init() only after the view is stored, so init can use
 * getView().
 */
package com.zendeno.frontend.k.b.e.columns;

import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

/**
 * A column for displaying method call statistics.
 */
public abstract class AbstractTraceColumn extends Column<CallStatistics.Entry>
{
  private OutlierDetectionView view;

  protected AbstractTraceColumn(String description, OutlierDetectionView view)
  {
    this(description, description, view);
  }

  protected AbstractTraceColumn(String shortName, String description, OutlierDetectionView view)
  {
    super(shortName, description);
    this.view = view;
    init();
  }

  @Override
  protected boolean shouldInit() {
    return false;
  }

  protected OutlierDetectionView getView()
  {
    return view;
  }
}

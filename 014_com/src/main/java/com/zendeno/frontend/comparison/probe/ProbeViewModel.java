package com.zendeno.frontend.comparison.probe;

import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.comparison.wizard.view.ViewModel;

/**
 * View model for the probe hot spot and probe call tree comparisons.
 */
public class ProbeViewModel extends ViewModel
{
  /**
   * Covers all thread states and allows selecting only a single entry.
   */
  public ProbeViewModel(ProbeComparisonBase parent)
  {
    super(parent);
  }

  /**
   * Thread status is fixed to all states for probe views.
   */
  @Override
  protected ThreadStatus2 getScope()
  {
    return ThreadStatus2.ALL;
  }

  @Override
  protected boolean allowsMultipleSelection()
  {
    return false;
  }
}

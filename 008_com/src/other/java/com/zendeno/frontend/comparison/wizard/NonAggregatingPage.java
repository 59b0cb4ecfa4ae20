/*
 * Starts at aggregation level 0 and reports itself as not aggregated.
 */
package com.zendeno.frontend.comparison.wizard;

import com.sylanex.core.wizard.AggregationModel;

public abstract class NonAggregatingPage extends AggregationModel
{
  protected NonAggregatingPage()
  {
    setAggregationLevel(0);
  }

  @Override
  public boolean isAggregated()
  {
    return false;
  }
}

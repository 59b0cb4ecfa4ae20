/*
 * A base DetailProvider with fixed defaults: nothing is filtered, selected or summary-only, and
 * expand-all is off. It offers no aggregation level, sources, filter rule, selection state or sort
 * info, and the table is visible. Subclasses override only what they supply.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.frontend.allocation2.SelectionPath;

public abstract class DetailPanel implements DetailProvider
{
  @Override
  public boolean isFiltered()
  {
    return false;
  }

  @Override
  public ClassItem[] getSelectedNodes()
  {
    // The selection is null rather than an empty array, so callers must check for null.
    return null;
  }

  @Override
  public SelectionPath getChildSource()
  {
    return null;
  }

  @Override
  public boolean isSummaryOnly()
  {
    return false;
  }

  @Override
  public AggregationLevel getAggregationLevel()
  {
    return null;
  }

  @Override
  public SelectionPath getDetailSource()
  {
    return null;
  }

  @Override
  public boolean canExpandAll()
  {
    return false;
  }

  @Override
  public MonitorEntry getFilterRule()
  {
    return null;
  }

  @Override
  public DetailProvider.Info getSelectionState()
  {
    return null;
  }

  @Override
  public ProbeSelection getSortInfo()
  {
    return null;
  }

  @Override
  public boolean isTableVisible()
  {
    // Table visibility is the one default answered with true.
    return true;
  }
}

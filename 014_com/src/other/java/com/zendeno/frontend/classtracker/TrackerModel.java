/*
 * Table model for the class tracker view. It registers with ViewSupport when constructed and
 * leaves searchability and the visible row count to ViewSupport.
 */
package com.zendeno.frontend.classtracker;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.FilterableTable;
import com.zendeno.frontend.datafeed.ViewSupport;

public class TrackerModel extends FilterableTable<SessionFrame>
{
  public TrackerModel(ClassTrackerView view)
  {
    super(view);
    ViewSupport.attachTo(this, view);
  }

  @Override
  protected boolean isSearchable() {
    return ViewSupport.hasSessionConf(this);
  }

  @Override
  public int getVisibleCount() {
    return ViewSupport.getSessionLevel(this);
  }
}

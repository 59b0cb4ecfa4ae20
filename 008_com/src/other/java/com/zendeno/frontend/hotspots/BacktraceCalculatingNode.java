/*
 * Cell renderer for the hot spot view that supplies two fixed texts: a primary "calculating" text
 * and a secondary text saying backtraces are unavailable after the profiled JVM ends.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.calltree.ThreadTreeCellRenderer;

public class BacktraceCalculatingNode extends ThreadTreeCellRenderer
{
  public BacktraceCalculatingNode(HotSpotView tree)
  {
    super(tree);
  }

  @Override
  protected String getPrimaryText()
  {
    return "Calculating backtraces";
  }

  @Override
  protected String getSecondaryText()
  {
    return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
  }
}

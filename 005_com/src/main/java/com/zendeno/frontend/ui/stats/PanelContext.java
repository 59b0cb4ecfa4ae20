/*
 * Supplies the mode flags, filter, frontend context and settings tree that AbstractStatsNode reads
 * when it loads statistics.
 */
package com.zendeno.frontend.ui.stats;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.FrontendContext;

public interface PanelContext
{
  public boolean isDetailedMode();

  /**
   * A null filter makes AbstractStatsNode build its snapshot locally instead of sending a command.
   */
  public CommandType getFilter();

  public FrontendContext getProfiler();

  /**
   * Passed as the first argument when a snapshot is built locally.
   */
  public CallTreeNode2 getSettings();

  public boolean isLineNumbered();
}

/*
 * Supplies the call tree and object path of a selected node, which AbstractStatsNode uses to build
 * or request its snapshot.
 */
package com.zendeno.frontend.ui.stats;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;

import java.util.List;

public abstract interface NodeSource
{
  public abstract CallTreeNode2 getTree();

  /**
   * Sent in a PathRequest when statistics are fetched from the agent.
   */
  public abstract List<ObjectLocation> getPath();
}

/*
 * Time tree node for hot spot entries that differs from its base class only in its label prefix,
 * "hot spot ".
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.calltree.CallTreeModel;

public class HotSpotLabelNode extends com.zendeno.frontend.threadtree.TimeTreeNode
{
  public HotSpotLabelNode(CallTreeData.CallTreeEntry data, CallTreeModel tree)
  {
    super(data, tree);
  }

  @Override
  protected String getLabelPrefix()
  {
    return "hot spot ";
  }
}

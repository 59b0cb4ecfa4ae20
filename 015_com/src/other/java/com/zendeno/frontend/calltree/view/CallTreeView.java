/*
 * Thread tree controller for a call tree view and its JTree. Its details panel is a
 * CallTreeDetailsView bound to this controller.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.common.ui.details.DetailsPanel;
import com.zendeno.frontend.threadtree.ThreadTreeController;

import javax.swing.JTree;

public class CallTreeView extends ThreadTreeController
{
  public CallTreeView(CallTreeViewBase view, JTree tree)
  {
    super(view, tree);
  }

  @Override
  protected DetailsPanel createDetailsPanel()
  {
    return new CallTreeDetailsView(this);
  }
}

/*
 * Binds a thread tree model to a call tree view. getView is routed through getCallTree, which
 * casts the base view back to CallTreeViewBase.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

public class CallTreeModel
        extends ThreadTreeModel
{
  public CallTreeModel(CallTreeViewBase callTreeView)
  {
    super(callTreeView);
  }

  public CallTreeViewBase getCallTree()
  {
    return (CallTreeViewBase)super.getView();
  }

    @Override
    public ThreadTreeView getView() {
      return getCallTree();
    }
}

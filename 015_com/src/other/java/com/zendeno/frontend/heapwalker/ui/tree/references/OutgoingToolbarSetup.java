/*
 * Builds the outgoing tree's toolbar: it adds the base items first, then two items supplied by the
 * view and a separator, all at normal priority.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class OutgoingToolbarSetup extends AbstractToolbarSetup
{
  public OutgoingToolbarSetup(OutgoingTreeView treeView)
  {
    super(treeView);
  }

  @Override
  public void populateToolbar(MenuBuilder builder)
  {
    super.populateToolbar(builder);

    // The constructor accepts only an OutgoingTreeView, and this cast relies on that.
    OutgoingTreeView view = (OutgoingTreeView) getTreeView();
    builder.add(view.getTreeRoot(), MenuBuilder.PRIORITY_NORMAL);
    builder.add(view.insertPendingNodes(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
  }
}

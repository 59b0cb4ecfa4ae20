/*
 * Context menu for a SelectionHost tree that adds the owning panel's select-filter action at
 * lowest priority before the inherited entries.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

class ViewTreeModel extends ThreadTreeColumns {
  private SelectionHost owner;

  public ViewTreeModel(SelectionHost owner) {
    super(owner.getTreeContext(), false);
    this.owner = owner;

    // Called only after owner is assigned, because populate reads owner.
    initialize();
  }

  @Override
  protected void populate(MenuBuilder builder) {
    builder.addAction(owner.getPanel().getLeftPanel(), MenuBuilder.PRIORITY_LOWEST);
    super.populate(builder);
  }
}

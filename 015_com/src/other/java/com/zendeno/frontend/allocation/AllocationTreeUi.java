/*
 * Popup support for the JTree of the allocation call tree view, which supplies the allocation
 * popup menu and its top-priority entries.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.ui.controls.popup.PopupMenuProvider;
import com.zendeno.frontend.views.calltree.tracking.TreePopupSupport;

import javax.swing.JTree;

public class AllocationTreeUi extends TreePopupSupport {
  public AllocationTreeUi(AllocationCallTreeView action, JTree tree) {
    super(action, tree);
  }

  @Override
  protected PopupMenuProvider createPopupMenu() {
    return new AllocationTreeColumns(this);
  }
}

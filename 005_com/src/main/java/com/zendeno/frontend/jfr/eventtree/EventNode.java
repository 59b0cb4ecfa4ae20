/*
 * Common base for every node in the event selection tree: a checkable, sortable tree node whose
 * leaf, open and closed icons are all null and which reports icons as not shown.
 */
package com.zendeno.frontend.jfr.eventtree;

import com.welneria.framework.gui.tree.CheckTreeModel;
import com.zendeno.frontend.treeview.SortableTreeNode;

import javax.swing.Icon;

public abstract class EventNode extends SortableTreeNode {
  public EventNode(CheckTreeModel model, boolean isChecked) {
    super(model, isChecked);
  }
  
  @Override
  public Icon getLeafIcon() {
    return null;
  }
  
  @Override
  public Icon getOpenIcon() {
    return null;
  }
  
  @Override
  public Icon getClosedIcon() {
    return null;
  }
  
  @Override
  protected boolean isIconShown() {
    return false;
  }
}

/*
 * Tree model for the biggest-objects page whose root is a DominatorTreeNode without an object. The
 * one-argument constructor turns on tree-map mode when the page is already showing the tree map.
 */
package com.zendeno.frontend.dominator;

import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeModel;

public class BiggestObjectsTreeView extends ObjectTreeModel{
  public BiggestObjectsTreeView(BiggestObjectsPage bgpm, boolean treeMap){
    super(bgpm, treeMap);
  }

  public BiggestObjectsTreeView(BiggestObjectsPage bgpm){
    this(bgpm, bgpm.getDisplayMode() == TreeViewMode.TREE_MAP);
  }

  @Override
  protected BaseTreeNode createRoot(){
    return new DominatorTreeNode(null, this);
  }
}

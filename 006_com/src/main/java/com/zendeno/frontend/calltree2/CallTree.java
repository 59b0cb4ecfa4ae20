package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.tree.TimeRangeTreeModel;
import com.zendeno.frontend.tree.view.TreeViewMode;

/**
 * Tree model of a call tree view. The root is a call tree node without call data; the total and
 * the largest values that scale the value bars are kept by the time range model.
 */
public class CallTree extends TimeRangeTreeModel {

  public CallTree(AbstractCallTreeView view) {
    super(view);
    setRoot(new CallTreeNode(null, this));
  }

  public AbstractCallTreeView getView() {
    return (AbstractCallTreeView) getConfig();
  }

  public boolean isTreeMap() {
    return getView() != null && getView().getViewMode() == TreeViewMode.TREE_MAP;
  }
}

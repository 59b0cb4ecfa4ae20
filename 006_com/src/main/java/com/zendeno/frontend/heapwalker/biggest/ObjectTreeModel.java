package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.objects.AbstractObjectRoot;
import com.zendeno.frontend.tree.objects.ObjectNode;

public class ObjectTreeModel extends AbstractObjectRoot {
  
  public ObjectTreeModel(BiggestObjectsView view, boolean showSizes) {
    super(view, showSizes);
  }

  public ObjectTreeModel(BiggestObjectsView view) {
    // Sizes are shown only when the view is in treemap mode.
    this(view, view.getViewMode() == TreeViewMode.TREE_MAP);
  }

  @Override
  protected ObjectNode createRootNode() {
    // The root node carries no object and so gets no size of its own.
    return new ObjectTreeNode(null, this);
  }
}

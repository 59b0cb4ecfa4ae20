/*
 * Sorts an ObjectSetTreeView's tree by size through SizeSortedTreeView, with a root built as a
 * ReferenceTreeModelHolder from null and this model, and hands the wrapped view back cast to its
 * original type.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;
import com.zendeno.frontend.heapwalker.tree.SizeSortedTreeView;

public class NodeTreeModel extends SizeSortedTreeView {
   public NodeTreeModel(ObjectSetTreeView view) {
      super(view);
   }

   @Override
   protected ObjectTreeNode createRoot() {
      return new ReferenceTreeModelHolder(null, this);
   }

   public ObjectSetTreeView getNodeModel() {
      return (ObjectSetTreeView)this.getWrappedView();
   }
}

/*
 * Object tree model for the biggest-objects view whose root is an ObjectTreeNode with no heap
 * object. The one-argument constructor turns tree-map mode on when the view currently shows
 * TREE_MAP.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.frontend.common.ui.views.DisplayMode;
import com.zendeno.frontend.objecttree.view.AbstractObjectNode;
import com.zendeno.frontend.objecttree.view.ObjectTreeModel;

public class BiggestObjectsTreeModel extends ObjectTreeModel
{
   public BiggestObjectsTreeModel(BiggestObjectsView view, boolean isTreeMap)
   {
      super(view, isTreeMap);
   }
   
   public BiggestObjectsTreeModel(BiggestObjectsView view)
   {
      this(view, view.getDisplayMode() == DisplayMode.TREE_MAP);
   }

   @Override
   protected AbstractObjectNode createRoot()
   {
      return new ObjectTreeNode(null, this);
   }
}

/*
 * After new data arrives, this sets the panel's count and reselects the node that was selected
 * before. It finds that node again by rebuilding its old path against the current tree model, then
 * tells the model that the node has changed.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

import javax.swing.tree.TreePath;

public class TreeSelectionUpdater {
   public static <T extends CallTreeContext & SelectionHost> void refreshNodeSelection(
            T manager, EventCountHolder result
   ) {
      ((SelectionHost)manager).getPanel().setCount(result.getCount());
      CallTreeNode selectedNode = ((SelectionHost)manager).getSelectedNode();
      if (selectedNode != null) {
         // The old node may belong to a tree that has been replaced, so its match in the current
         // model is looked up first.
         CallTreeNode resolved = resolveNode(manager, selectedNode);
         if (resolved != null) {
            ((SelectionHost)manager).setSelectedNode(resolved);
            manager.getTreeView().getTree().getModel().nodeChanged(resolved);
         }
      }
   }

   private static CallTreeNode resolveNode(CallTreeContext manager, CallTreeNode selectedNode) {
      ThreadTreeModel model = manager.getTreeView().getTree().getModel();
      // Rebuilding from the old node's path yields a path in the current model, and its last
      // element is the node to select.
      TreePath newPath = manager.getPathBuilder().buildPath(new TreePath(selectedNode.getPath()), model);
      return (CallTreeNode)newPath.getLastPathComponent();
   }
}

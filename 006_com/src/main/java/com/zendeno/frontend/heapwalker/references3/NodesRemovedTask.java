/*
 * Runnable for the event queue that reports one child removed from the parent at index 0. The
 * child must therefore have been the parent's first child, as it is for the sole placeholder that
 * insertReference removes.
 */
package com.zendeno.frontend.heapwalker.references3;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class NodesRemovedTask implements Runnable
{
    final DefaultMutableTreeNode parentNode;
    final TreeNode removedChild;
    final ReferenceTreePanel panel;

    NodesRemovedTask(ReferenceTreePanel panel, DefaultMutableTreeNode n, TreeNode infoNode)
    {
        this.panel = panel;
        parentNode = n;
        removedChild = infoNode;
    }

    @Override
    public void run()
    {
        panel.getTreeModel().nodesWereRemoved(parentNode, new int[] {0}, new Object[] {removedChild});
    }
}

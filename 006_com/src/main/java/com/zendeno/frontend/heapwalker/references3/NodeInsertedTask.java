/*
 * Runnable for the event queue that tells the panel's tree model one child was inserted under the
 * parent at the stored index, after the node was added.
 */
package com.zendeno.frontend.heapwalker.references3;

import javax.swing.tree.DefaultMutableTreeNode;

class NodeInsertedTask implements Runnable
{
    final DefaultMutableTreeNode parentNode;
    final int index;
    final ReferenceTreePanel panel;

    NodeInsertedTask(ReferenceTreePanel panel, DefaultMutableTreeNode parentNode, int idx)
    {
        this.panel = panel;
        this.parentNode = parentNode;
        this.index = idx;
    }

    @Override
    public void run()
    {
        panel.getTreeModel().nodesWereInserted(parentNode, new int[] {index});
    }
}

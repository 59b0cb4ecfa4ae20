/*
 * Runnable for the event queue that reports a whole batch of insertions under one parent to the
 * panel's tree model, using the index array exactly as passed in.
 */
package com.zendeno.frontend.heapwalker.references3;

import javax.swing.tree.DefaultMutableTreeNode;

class NodesInsertedTask implements Runnable
{
    final DefaultMutableTreeNode parentNode;
    final int[] indices;
    final ReferenceTreePanel panel;

    NodesInsertedTask(ReferenceTreePanel panel, DefaultMutableTreeNode n, int[] array)
    {
        this.panel = panel;
        this.parentNode = n;
        this.indices = array;
    }

    @Override
    public void run()
    {
        panel.getTreeModel().nodesWereInserted(parentNode, indices);
    }
}

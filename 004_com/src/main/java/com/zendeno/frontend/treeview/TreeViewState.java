/*
 * Extends TreeState with the tree model that saveState stores and restoreState reinstalls in tree
 * view mode.
 */
package com.zendeno.frontend.treeview;

import com.zendeno.frontend.heapwalker.views.state.TreeState;

import javax.swing.tree.DefaultTreeModel;

public class TreeViewState extends TreeState
{
    private DefaultTreeModel treeModel;

    public DefaultTreeModel getTreeModel()
    {
        return treeModel;
    }

    public void setTreeModel(DefaultTreeModel treeModel)
    {
        this.treeModel = treeModel;
    }
}

package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.views.heapwalker.state.TreeModelStateBase;

import javax.swing.tree.DefaultTreeModel;

/**
 * Save the tree model to restore the state later.
 */
public class TreeModelState extends TreeModelStateBase
{
    /**
     * The model is kept by reference, so changes made after saving also appear when it is
     * restored.
     */
    private DefaultTreeModel model;

    public DefaultTreeModel getModel()
    {
        return model;
    }

    public void setModel(DefaultTreeModel model)
    {
        this.model = model;
    }
}

/*
 * Tree state that also carries a DefaultTreeModel; getTreeModel returns null until setTreeModel is
 * called.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.frontend.heapwalker.views.state.TreeState;

import javax.swing.tree.DefaultTreeModel;

public class ModelHolderPanel extends TreeState
{
    private DefaultTreeModel model;
    
    public DefaultTreeModel getTreeModel()
    {
        return model;
    }
    public void setTreeModel(DefaultTreeModel model)
    {
        this.model = model;
    }
    
}

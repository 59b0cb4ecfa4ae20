package com.zendeno.frontend.tree.objects;

import com.zendeno.frontend.views.heapwalker.common.PanelBase;

import javax.swing.tree.DefaultTreeModel;

/**
 * Panel that only holds a tree model for others to read and replace.
 */
public class ModelHolderPanel extends PanelBase
{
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

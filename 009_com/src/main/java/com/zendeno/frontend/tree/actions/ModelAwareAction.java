/*
 * Keeps an ActionContext that each action event replaces with its getContext result before the
 * inherited handling runs, so getModel returns the replaced value.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.stacktrace.view.tree.actions.BaseAction;
import com.zendeno.frontend.calltree.node.ActionContext;

import java.awt.event.ActionEvent;

public abstract class ModelAwareAction extends BaseAction {
    private ActionContext model;
    
    public void setModel(ActionContext model) {
        this.model = model;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Requires an earlier setModel call, because a null model throws NullPointerException
        // here.
        setModel(model.getContext()); 
        super.actionPerformed(e);
    }
    

    protected ActionContext getModel() {
        return model;
    }
}

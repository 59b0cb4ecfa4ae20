/*
 * Wraps an ActionType as a tree leaf for the action chooser. The label comes from the type's
 * description, toString comes from the type's own toString, and getValue returns the type itself.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.trees.TreeLeaf;
import com.zendeno.trigger.ActionType;

public class ActionNode 
    extends TreeLeaf
{
    private ActionType action;
        
    public ActionNode(ActionType action) {
        this.action = action;
    }
        
    public ActionType getAction() {
        return action;
    }
        
    @Override
	public String getLabel() {
        return action.getDescription();
    }

    @Override
	public String toString() {
        return action.toString();
    }
    
    @Override
	public Object getValue() {
        return getAction();    
    }
}

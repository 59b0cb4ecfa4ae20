/*
 * Tree node that wraps one ActionType for the action selection. The label shows the type's
 * description, while toString and getValue expose the type itself so that a chosen node maps back
 * to the enum.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.tree.ValueNode;
import com.zendeno.trigger.ActionType;

/**
 * Tree node for the action selection.
 */
public class ActionTypeChoice extends ValueNode {
    private ActionType actionType;
    
    public ActionTypeChoice(ActionType actionType) {
        this.actionType = actionType;
    }
    
    public ActionType getActionType() {
        return actionType;
    }

    @Override
    public String getLabel() {
        return actionType.getDescription();
    }

    @Override
    public String toString() {
        return actionType.toString();
    }

    @Override
    public Object getValue() {
        return getActionType();
    }
}

/*
 * Tree node that carries one ActionType, showing its description as the node name and its toString
 * as the string form.
 */
package com.zendeno.frontend.probes.settings;

import com.sylanex.ui.widgets.tree.ValueNode;

import com.zendeno.trigger.ActionType;

public class ActionNode extends ValueNode<ActionType> {
    private ActionType action;

    public ActionNode(ActionType action) {
        this.action = action;
    }

    @Override
    public ActionType getAction() {
        return action;
    }

    @Override
    public String getName() {
        return action.getDescription();
    }

    @Override
    public String toString() {
        return action.toString();
    }
}

/*
 * Leaf node of the action chooser tree that wraps one ActionType: its key serves as the node name,
 * its toString as the display text and the type itself as the user object.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.chooser.ChooserLeafNode;
import com.zendeno.trigger.ActionType;

public class ActionNode extends ChooserLeafNode {
    private ActionType action;

    public ActionNode(ActionType action) {
        this.action = action;
    }

    public ActionType getAction() {
        return action;
    }

    @Override
    public String getName() {
        return action.getKey();
    }

    @Override
    public String toString() {
        return action.toString();
    }

    @Override
    public Object getUserObject() {
        return getAction();
    }
}

/*
 * Configures a graph view action with the remove-node message texts for its name and tooltip and
 * the shared remove icon, and reports itself disabled at creation.
 */
package com.zendeno.frontend.graph.action;

import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.framework.view.action.ViewAction;

public class RemoveNodeAction extends ViewAction {
    public RemoveNodeAction() {
        putValue(NAME, FrontendMessages.getString("remove.node.action"));
        Icons.removeIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getString("remove.node.from.graph.description"));
    }

    @Override
    public boolean isEnabledInitially() {
        return false;
    }
}

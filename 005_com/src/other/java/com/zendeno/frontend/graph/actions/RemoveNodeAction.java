/*
 * Disabled-by-default action for removing a single node from the graph. It is configured with a
 * name, a tooltip and 16- and 24-pixel icons, and it answers false to newToggleButton.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveNodeAction extends DisabledByDefaultAction
{
    private static final Icon largeIcon = DialogUtil.getIcon("delete_24.png");
    private static final Icon smallIcon = DialogUtil.getIcon("delete_16.png");

    public RemoveNodeAction() {
        putValue(Action.NAME, FrontendMessages.getMessage("remove.node.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.node.from.graph.description"));
    }

    @Override
    public boolean newToggleButton() {
        return false;
    }
}

/*
 * Disabled-by-default action for removing graph items that have no connection. It is configured
 * with a name, a tooltip and 16- and 24-pixel icons from the heap walker bundle, and like
 * RemoveNodeAction it answers false to newToggleButton.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveUnconnectedAction extends DisabledByDefaultAction
{
    private static final Icon largeIcon = DialogUtil.getIcon("remove_unconnected_24.png");
    private static final Icon smallIcon = DialogUtil.getIcon("remove_unconnected_16.png");

    public RemoveUnconnectedAction() {
        putValue(Action.NAME, HeapWalkerMessages.getString("remove.unconnected.items.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("remove.unconnected.items.description"));
    }

    @Override
    public boolean newToggleButton() {
        return false;
    }
}

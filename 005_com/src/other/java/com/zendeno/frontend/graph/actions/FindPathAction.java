/*
 * Disabled-by-default action for finding a path between graph nodes. It sets its name, tooltip and
 * 16- and 24-pixel icons, and it publishes the name as a public constant so that other code can
 * show the same text.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class FindPathAction extends DisabledByDefaultAction
{
    public static final String findPathActionName = HeapWalkerMessages.getString("find.path.between.nodes.action");

    private static final Icon largeIcon = DialogUtil.getIcon("highlight_24.png");
    private static final Icon smallIcon = DialogUtil.getIcon("highlight_16.png");

    public FindPathAction() {
        setName4(findPathActionName);
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("find.path.between.nodes.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
    }

    @Override
    public boolean newToggleButton() {
        return false;
    }
}

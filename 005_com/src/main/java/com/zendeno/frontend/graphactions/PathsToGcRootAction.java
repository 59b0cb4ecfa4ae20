/*
 * Gives a toolbar action the name, tooltip and both icon sizes for showing paths to
 * garbage-collection roots. configure only sets these properties and adds no behaviour of its own.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class PathsToGcRootAction
{
    /**
     * Both icons are loaded once, when the class initialises, and every action passed to configure
     * shares them.
     */
    private static final Icon largeIcon = DialogUtil.loadIcon("path_to_root_24.png");
    private static final Icon smallIcon = DialogUtil.loadIcon("path_to_root_16.png");

    public static void configure(ToolbarAction action)
    {
        action.putValue(Action.NAME, HeapWalkerMessages.getString("show.paths.to.gc.root.action"));
        action.putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.paths.to.gc.root.description"));
        action.putValue(Action.SMALL_ICON, smallIcon);
        action.putValue("largeIcon", largeIcon);
    }
}

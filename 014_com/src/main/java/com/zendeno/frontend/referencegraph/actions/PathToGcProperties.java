/*
 * Holds the shared name, tooltip and icons for the show-paths-to-GC-root toolbar action.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Action;
import javax.swing.Icon;

public class PathToGcProperties {
    /**
     * Both icons are loaded once, when the class is first initialized, and reused by every call to
     * apply.
     */
    private static final Icon largePathIcon = DialogUtil.loadIcon("path_to_root_24.png");
    private static final Icon smallPathIcon = DialogUtil.loadIcon("path_to_root_16.png");

    public static void apply(ToolbarAction action) {
        action.putValue(Action.NAME, "Show Paths To GC Root");
        action.putValue(Action.SHORT_DESCRIPTION, "Show a path to garbage collector roots for the selected object.");
        action.putValue(Action.SMALL_ICON, smallPathIcon);
        // A plain string key, not an Action constant, carries the 24-pixel icon.
        action.putValue("largeIcon", largePathIcon);
    }
}

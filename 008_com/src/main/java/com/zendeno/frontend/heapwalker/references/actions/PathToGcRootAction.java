/*
 * Fills a supplied action with the label, tooltip and two icon sizes for showing paths to garbage
 * collector roots. The class holds no state of its own beyond the two icons, which are loaded once
 * when it initializes.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.frontend.GuiHelper;
import com.welneria.framework.gui.BaseAction;

import javax.swing.Action;
import javax.swing.Icon;

public class PathToGcRootAction
{
    private static final Icon largeIcon = GuiHelper.loadIcon("path_to_root_24.png");
    private static final Icon smallIcon = GuiHelper.loadIcon("path_to_root_16.png");

    public static void configure(BaseAction action)
    {
        action.putValue(Action.NAME, "Show Paths To GC Root");
        action.putValue(Action.SHORT_DESCRIPTION, "Show a path to garbage collector roots for the selected object.");
        action.putValue(Action.SMALL_ICON, smallIcon);
        // The large icon goes under a plain string key rather than a standard Action key, so only
        // code that asks for "largeIcon" finds it.
        action.putValue("largeIcon", largeIcon);
    }
}

/*
 * Fills a given toolbar action with the label, tooltip and two icon sizes for showing paths to
 * garbage collector roots. The icons load once when the class initializes and are shared by every
 * configured action.
 */
package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class PathsToGcRootConfigurer
{
    private static final Icon largeIcon  = FrontendUtil.loadImage("path_to_root_24.png");
    private static final Icon smallIcon  = FrontendUtil.loadImage("path_to_root_16.png");

    public static void configure(ToolbarAction action)
    {
        // "Name", "ShortDescription" and "SmallIcon" are the same string keys as Swing's
        // Action.NAME, SHORT_DESCRIPTION and SMALL_ICON.
        action.putValue("Name", "Show Paths To GC Root");
        action.putValue("ShortDescription", "Show a path to garbage collector roots for the selected object.");
        action.putValue("SmallIcon" , smallIcon);
        action.putValue("largeIcon" , largeIcon);
    }

}

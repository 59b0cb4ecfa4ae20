/*
 * Sets the find-path graph action's name, tooltip, and small and large icons, while its behaviour
 * comes from BackgroundGraphAction.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;

import javax.swing.Action;
import javax.swing.Icon;

public class FindPathAction extends BackgroundGraphAction {

    private static final Icon largeIcon = FrontendUtil.loadImage("highlight_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("highlight_16.png");

    public FindPathAction() {
        putValue(Action.NAME, "Find path between two selected nodes");
        putValue(Action.SHORT_DESCRIPTION, "Find path between two selected nodes");
        putValue(Action.SMALL_ICON, smallIcon);
        // The large icon is stored under the plain string key "largeIcon".
        putValue("largeIcon", largeIcon);
    }
}

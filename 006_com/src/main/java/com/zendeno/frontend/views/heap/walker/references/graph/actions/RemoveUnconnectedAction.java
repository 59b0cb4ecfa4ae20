/*
 * Graph action for removing unconnected items; it only sets a name, a tooltip, and small and large
 * icons, and its behaviour comes from BackgroundGraphAction.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveUnconnectedAction extends BackgroundGraphAction {

    private static final Icon largeIcon = FrontendUtil.loadImage("garbage_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("garbage_16.png");

    public RemoveUnconnectedAction() {
        putValue(Action.NAME, "Remove Unconnected Items");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Remove unconnected items.");
    }
}

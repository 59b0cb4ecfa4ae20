/*
 * Graph action for removing an item that sets its name, its tooltip, and small and large icons,
 * with the large one under the plain "largeIcon" key.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveItemAction extends BackgroundGraphAction {

    private static final Icon largeIcon = FrontendUtil.loadImage("delete_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("delete_16.png");

    public RemoveItemAction() {
        putValue(Action.NAME, "Remove Item");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Remove item from graph.");
    }
}

/*
 * Graph action for showing the objects referenced by the selected one. It passes false then true
 * to GraphViewBase, mirroring the incoming action, and sets its name, tooltip and icons.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.GraphViewBase;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowOutgoingReferencesAction extends GraphViewBase {

    private static final Icon largeIcon = FrontendUtil.loadImage("element_next_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_next_16.png");

    public ShowOutgoingReferencesAction() {
        super(false, true);

        putValue(Action.NAME, "Show Outgoing References");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Show all objects referenced by the currently selected object.");
    }
}

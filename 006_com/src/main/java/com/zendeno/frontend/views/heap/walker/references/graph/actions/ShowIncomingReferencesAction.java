/*
 * Graph action for showing the objects that reference the selected one. It passes true then false
 * to GraphViewBase, the reverse of ShowOutgoingReferencesAction, and sets its name, tooltip and
 * icons.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.GraphViewBase;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowIncomingReferencesAction extends GraphViewBase {

    private static final Icon largeIcon = FrontendUtil.loadImage("element_previous_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_previous_16.png");

    public ShowIncomingReferencesAction() {
        super(true, false);

        putValue(Action.NAME, "Show Incoming References");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Show all objects referencing the the currently selected object.");
    }
}

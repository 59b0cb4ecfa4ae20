/*
 * Toolbar action that switches to the inspections view under the key "inspections", with no
 * behaviour beyond that of ViewAction.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

import javax.swing.Action;
import javax.swing.Icon;

public class InspectionsAction extends ViewAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_inspections_16.png");

    public InspectionsAction(ViewSwitcher view) {
        super(view, "inspections");
        putValue(Action.NAME, "Inspections");
        putValue(Action.SHORT_DESCRIPTION, "Apply inspections to the current object set");
        putValue(Action.SMALL_ICON, ICON);
    }

}

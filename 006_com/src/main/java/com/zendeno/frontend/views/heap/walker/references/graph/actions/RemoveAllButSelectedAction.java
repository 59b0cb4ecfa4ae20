/*
 * Graph action that only sets a name, a tooltip and a spacer small icon for removing all but the
 * selected nodes; it sets no large icon.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveAllButSelectedAction extends BackgroundGraphAction {

    private static final Icon icon = FrontendUtil.spacerIcon;

    public RemoveAllButSelectedAction() {
        putValue(Action.NAME, "Remove All But Selected Item");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, "Remove all nodes except for the selected nodes.");
    }

}

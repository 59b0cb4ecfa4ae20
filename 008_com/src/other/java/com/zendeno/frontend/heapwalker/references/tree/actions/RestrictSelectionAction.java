/*
 * A menu entry that runs the view's path action with a synthetic event. It then records the host's
 * filter state as the settings' current action.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.nodes.OutgoingReferencesView;

import java.awt.event.ActionEvent;

public class RestrictSelectionAction extends ToolbarAction {

    private OutgoingReferencesView view;

    public RestrictSelectionAction(OutgoingReferencesView view) {
        this.view = view;
        putValue(NAME, "Apply Filter by Restricting the Selected Value");
        putValue(SMALL_ICON, GuiHelper.emptyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Holding the settings monitor keeps both steps together for code synchronizing on the
        // same settings object.
        synchronized (view.getSettings()) {
            ActionEvent evt = new ActionEvent(this, 0, null);
            view.getPathAction().actionPerformed(evt);
            view.getSettings().setCurrentAction(view.getOwner().getHost().getFilterState());
        }

    }
}

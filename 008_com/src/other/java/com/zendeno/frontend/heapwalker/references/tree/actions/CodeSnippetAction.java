/*
 * A menu entry that runs the view's detail action with a synthetic event. It then records the
 * host's filter state as the settings' current action.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.nodes.OutgoingReferencesView;

import java.awt.event.ActionEvent;

public class CodeSnippetAction extends ToolbarAction {

    private OutgoingReferencesView view;

    public CodeSnippetAction(OutgoingReferencesView view) {
        this.view = view;
        putValue(NAME, "Apply Filter With a Code Snippet");
        putValue(SMALL_ICON, GuiHelper.emptyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Holding the settings monitor keeps both steps together for any other code synchronizing
        // on the same settings object.
        synchronized (view.getSettings()) {
            // The event has id 0 and no command string, so the detail action must not rely on
            // either.
            ActionEvent evt = new ActionEvent(this, 0, null);
            view.getDetailAction().actionPerformed(evt);
            view.getSettings().setCurrentAction(view.getOwner().getHost().getFilterState());
        }
    }
}

/*
 * Configures a view action with the find-path message texts and a highlight icon, and reports
 * itself disabled at creation.
 */
package com.zendeno.frontend.graph.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.framework.view.action.ViewAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class FindPathAction extends ViewAction {
    /**
     * Public and resolved once at class load, so other code can reuse the same label text.
     */
    public static final String findPathLabel = HeapWalkerMessages.getString("find.path.between.nodes.action");
    private static final ActionIcon highlightIcon = Dialogs.loadActionIcon("highlight.svg");

    public FindPathAction() {
        setActionName(findPathLabel);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("find.path.between.nodes.description"));
        highlightIcon.applyTo(this);
    }

    /**
     * Reports false for the action's initial enabled state.
     */
    @Override
    public boolean isEnabledInitially() {
        return false;
    }
}

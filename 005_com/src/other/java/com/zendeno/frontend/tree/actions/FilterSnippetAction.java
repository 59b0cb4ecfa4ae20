/*
 * Toolbar action that applies the view's code-snippet filter and then records the resulting filter
 * state in the view's filter history.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.graph.tree.OutgoingReferencesView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FilterSnippetAction extends ToolbarAction {
    private OutgoingReferencesView context;

    public FilterSnippetAction(OutgoingReferencesView context) {
        this.context = context;
        String label = HeapWalkerMessages.getString("apply.filter.with.code.snippet.action");
        putValue(AbstractAction.NAME, label);
        putValue(AbstractAction.SMALL_ICON, Resources.FILTER_ICON);
    }

    @Override public void actionPerformed(ActionEvent e) {
        // Locking the history makes applying the filter and recording its state one step for other
        // code that also synchronizes on it, so the recorded state is the one this filter
        // produced.
        synchronized (context.getFilterHistory()) {
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getSnippetFilterAction().actionPerformed(event);
            context.getFilterHistory().record(context.getView().getModel().getFilterState());
        }
    }
}

/*
 * Toolbar action that clears the ReferenceGraph passed to its constructor. It sets a localized
 * name and tooltip and a clear icon.
 */
package com.zendeno.frontend.graph.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heap.walker.references.graph.ReferenceGraph;

import java.awt.event.ActionEvent;

public class ClearGraphAction extends ToolbarAction {
    private static final ActionIcon clearIcon = Dialogs.loadActionIcon("clear.svg");

    /**
     * The one graph this action operates on, fixed at construction.
     */
    private ReferenceGraph graph;

    public ClearGraphAction(ReferenceGraph graph) {
        this.graph = graph;
        setActionName(HeapWalkerMessages.getString("clear.graph.action"));
        clearIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("clear.graph.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.clearGraph();
    }
}

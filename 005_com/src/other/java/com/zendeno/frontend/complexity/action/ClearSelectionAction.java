/*
 * Action that clears the selection in a graph panel, with a localized name and description and the
 * shared default icon.
 */
package com.zendeno.frontend.complexity.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.complexity.GraphPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ClearSelectionAction extends ToolbarAction {

    private GraphPanel graph;
    
    public ClearSelectionAction(GraphPanel graph) {
        this.graph = graph;
        // The name comes from FrontendMessages, while the description below comes from
        // CpuMessages.
        setActionName(FrontendMessages.getString("clear.selection.action")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("clear.selection.in.graph.description")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, Dialogs.DEFAULT_ICON);
    }

    public void actionPerformed(ActionEvent e) {
        graph.clearSelection();
    }
}

/*
 * Action that delegates to the graph panel's restoreOriginalData, showing a localized name, a
 * tooltip description and the shared default icon.
 */
package com.zendeno.frontend.complexity.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.complexity.GraphPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RestoreOriginalDataAction extends ToolbarAction {

    private GraphPanel graph;

    public RestoreOriginalDataAction(GraphPanel graph) {
        this.graph = graph;
        setActionName(CpuMessages.getString("restore.original.data.action")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("restore.original.data.description")); //$NON-NLS-1$
        // Unlike the removal action, no toolbar text, large icon or accelerator is set.
        putValue(Action.SMALL_ICON, Dialogs.DEFAULT_ICON);
    }

    public void actionPerformed(ActionEvent e) {
        graph.restoreOriginalData();
    }
}

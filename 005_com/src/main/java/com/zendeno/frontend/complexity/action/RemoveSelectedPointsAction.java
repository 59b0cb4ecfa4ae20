/*
 * Toolbar action that tells a graph panel to remove its currently selected points. It has both
 * icon sizes, toolbar text, and the plain Delete key as its accelerator.
 */
package com.zendeno.frontend.complexity.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.complexity.GraphPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RemoveSelectedPointsAction extends ToolbarAction {

    private static final Icon REMOVE_ICON_SMALL = DialogUtil.loadIcon("remove_selection_16.png"); //$NON-NLS-1$
    private static final Icon REMOVE_ICON_LARGE = DialogUtil.loadIcon("remove_selection_24.png"); //$NON-NLS-1$
    /**
     * A modifier value of 0 means Delete alone, with no Shift, Ctrl or Alt.
     */
    private static final KeyStroke DELETE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    private GraphPanel graph;

    public RemoveSelectedPointsAction(GraphPanel graph) {
        this.graph = graph;
        setActionName(CpuMessages.getString("remove.selected.points.action")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("remove.selected.points.description")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, REMOVE_ICON_SMALL);
        // The large icon is stored under a literal key rather than a javax.swing.Action constant.
        putValue("largeIcon", REMOVE_ICON_LARGE); //$NON-NLS-1$
        putValue(Action.ACCELERATOR_KEY, DELETE_KEY);
        setToolbarText(CpuMessages.getString("remove.selected.points.toolbar")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
        // All removal logic lives in GraphPanel. This action keeps no state of its own.
        graph.removeSelectedPoints();
    }
}

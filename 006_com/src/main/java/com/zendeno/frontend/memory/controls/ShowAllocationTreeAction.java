/*
 * Toolbar action that opens the allocation tree for the selected class and liveness mode of a
 * RecordedObjectsView. It starts disabled, and RecordedObjectsView.selectionChanged enables it
 * under the same rules as the hot spots action.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree2.RecordedObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowAllocationTreeAction extends ToolbarAction {

    private static final Icon ICON = FrontendUtil.spacerIcon;

    private RecordedObjectsView view;

    public ShowAllocationTreeAction(RecordedObjectsView view) {
        this.view = view;
        putValue(Action.NAME, "Show Allocation Tree for Selection");
        putValue(Action.SHORT_DESCRIPTION, "Show the allocation tree for the selected class and liveness mode");
        putValue(Action.SMALL_ICON, ICON);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The view sends the request to its parent's histogram view, using the current viewMode.
        view.showAllocationTree();
    }
}

/*
 * Toolbar action that opens the allocation hot spots for the selected class and liveness mode of a
 * RecordedObjectsView. It starts disabled, and RecordedObjectsView.selectionChanged enables it
 * only for a usable selection while the session is running.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree2.RecordedObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowAllocationHotSpotsAction extends ToolbarAction {
    private static final Icon ICON = FrontendUtil.spacerIcon;

    private RecordedObjectsView view;

    public ShowAllocationHotSpotsAction(RecordedObjectsView view) {
        this.view = view;
        putValue(Action.NAME, "Show Allocation Hot Spots for Selection");
        putValue(Action.SHORT_DESCRIPTION, "Show the allocation hot spots for the selected class and liveness mode");
        putValue(Action.SMALL_ICON, ICON);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The view resolves the selection and the liveness mode, and sends the request to its
        // parent's identity view.
        view.showAllocationHotSpots();
    }
}

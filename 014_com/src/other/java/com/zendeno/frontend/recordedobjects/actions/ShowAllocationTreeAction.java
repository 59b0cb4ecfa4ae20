/*
 * Offers an action, disabled at first, that asks RecordedObjectsView to show the allocation tree
 * for its selection. The view enables the action in updateActionStates. When performed, the view
 * passes the selection and current liveness scope to the allocation call tree view, or does
 * nothing if nothing is selected.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.recordedobjects.RecordedObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowAllocationTreeAction extends ToolbarAction {
    private static final Icon ICON = CommonIcons.DEFAULT_ICON;
    
    private RecordedObjectsView view;
    
    public ShowAllocationTreeAction(RecordedObjectsView view) {
        this.view = view;
        putValue(Action.NAME, "Show Allocation Tree for Selection");
        putValue(Action.SHORT_DESCRIPTION, "Show the allocation tree for the selected class and liveness mode");
        putValue(Action.SMALL_ICON, ICON);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        view.showAllocationTree();
    }
}

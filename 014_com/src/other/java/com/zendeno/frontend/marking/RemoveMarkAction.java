/*
 * Toggle action on a locking history graph that removes a mark, using the shared remove icon and
 * two-line toolbar text.
 */
package com.zendeno.frontend.marking;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.graph.actions.GraphToggleAction;
import com.zendeno.frontend.locking.LockingHistoryGraphView;

import javax.swing.Action;

public class RemoveMarkAction extends GraphToggleAction {

    public RemoveMarkAction(LockingHistoryGraphView graphView) {
        super(graphView);

        putValue(Action.NAME, "Remove Mark");
        putValue(Action.SHORT_DESCRIPTION, "Remove mark");
        putValue(Action.SMALL_ICON, IconLoader.REMOVE_ICON);
        putValue("toolbarText", new String[] {"Remove", "Mark"});

        // Starts disabled and, through isRequiresSelection, reports that it needs a selection.
        setEnabled(false);
    }

    @Override
    public boolean isRequiresSelection() {
        return true;
    }

    @Override
    public boolean getButtonSize() {
        return false;
    }
}

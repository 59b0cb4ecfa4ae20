/*
 * Offers an action, disabled at first, that calls the owning object view's addToClassTracker when
 * performed. The action only forwards the call; enabling it is left to other code, and the view
 * decides what gets added.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.views2.recordedobjects.ObjectViewBase;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AddToClassTrackerAction extends ToolbarAction {
    private static final Icon ICON = CommonIcons.DEFAULT_ICON;
    
    private ObjectViewBase owner;
    
    public AddToClassTrackerAction(ObjectViewBase owner) {
        this.owner = owner;
        putValue(Action.NAME, "Add Selection To Class Tracker");
        putValue(Action.SHORT_DESCRIPTION, "Add the selected class or package to the class tracker");
        putValue(Action.SMALL_ICON, ICON);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.addToClassTracker();
    }
}

/*
 * Swing action that asks the class tracker selection to add its current selection when triggered.
 * It uses the default icon and starts disabled, so it does nothing until enabled elsewhere.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.BasicAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.memory.ClassTrackerSelection;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddSelectionToClassTrackerAction extends BasicAction {
    private static final Icon addIcon = FrontendApplication.DEFAULT_ICON;

    private ClassTrackerSelection tracker;

    public AddSelectionToClassTrackerAction(ClassTrackerSelection tracker) {
        this.tracker = tracker;

        putValue("Name", "Add Selection To Class Tracker");
        putValue("ShortDescription", "Add the selected class or package to the class tracker");
        putValue("SmallIcon", addIcon);

        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        // The event is ignored; the tracker alone decides what the current selection is.
        tracker.addSelection();
    }
}

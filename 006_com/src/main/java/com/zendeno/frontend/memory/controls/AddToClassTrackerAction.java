/*
 * Toolbar action that starts disabled and, when triggered, asks its AggregationView to send the
 * current selection request; the text says this adds the selected class or package to the class
 * tracker.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree2.AggregationView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AddToClassTrackerAction extends ToolbarAction {

    private static final Icon ICON = FrontendUtil.spacerIcon;

    private AggregationView view;

    public AddToClassTrackerAction(AggregationView view) {
        this.view = view;
        putValue(Action.NAME, "Add Selection To Class Tracker");
        putValue(Action.SHORT_DESCRIPTION, "Add the selected class or package to the class tracker");
        putValue(Action.SMALL_ICON, ICON);
        // Starts disabled; the code that owns the view has to enable it when there is a selection
        // to send.
        setEnabled(false);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All the work is in the view; this action keeps no state of its own.
        view.sendSelectionRequest();
    }

}

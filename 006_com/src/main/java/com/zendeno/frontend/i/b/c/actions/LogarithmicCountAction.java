/*
 * Action that switches the method statistics panel between linear and logarithmic invocation
 * counts, reading the on/off state from a toggle button model it owns.
 */
package com.zendeno.frontend.i.b.c.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.views.methodstats.MethodStatisticsPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class LogarithmicCountAction extends AbstractAction {
    private MethodStatisticsPanel traceView;
    private ButtonModel toggleModel;

    public LogarithmicCountAction(MethodStatisticsPanel traceView) {
        this.traceView = traceView;
        // actionPerformed reads the state only from this model, so the button or menu item that
        // fires the action has to use it (see getToggleModel) for the flag to follow the user's
        // clicks.
        this.toggleModel = new JToggleButton.ToggleButtonModel();
        putValue(NAME, "Logarithmic Display of Invocation Counts");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    public ButtonModel getToggleModel() {
        return toggleModel;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // When the toggle is selected the panel shows logarithmic counts; when it is deselected it
        // shows linear counts.
        traceView.setLogarithmic(toggleModel.isSelected());
    }
}

/*
 * Wraps a Calculable model as a button action: triggering it runs the model's calculation, and its
 * name, tooltip and toolbar text are copied from the model at construction and again on each
 * refresh call.
 */
package com.zendeno.frontend.calculate;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.statistics.Calculable;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class CalculateAction extends ButtonSpec {

    private static final Icon SMALL_ICON = Resources.getIcon("calculate_16.png");
    private static final Icon LARGE_ICON = Resources.getIcon("calculate_24.png");

    private Calculable model;

    public CalculateAction(Calculable model) {
        super();
        this.model = model;
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        refresh();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        model.calculate();
    }

    /**
     * Copies the model's current texts into the action, so the button only shows new labels after
     * this is called again.
     */
    public void refresh() {
        setActionName(model.getActionName());
        putValue(Action.SHORT_DESCRIPTION, model.getActionDescription());
        setToolbarText(model.getToolbarText());
    }

}

/*
 * Wires the calculate button to its panel: each click runs calculate with the view model currently
 * shown by the panel's refresh handler.
 */
package com.zendeno.frontend.inspection.parameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CalculateListener implements ActionListener {
    final ParameterPanel owner;

    CalculateListener(ParameterPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.calculate(owner.context.getView().getCurrentViewModel());
    }
}

/*
 * Action behind ObjectSetInfoPanel's calculate-sizes button; it asks the heap walker to request
 * the current object set again by its set number.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CalculateSizesAction extends AbstractAction {
    CalculateSizesAction(ObjectSetInfoPanel objectSetInfoPanel) {
        owner = objectSetInfoPanel;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // The enabled check ignores repeated triggers; the button stays disabled until
        // setButtonsEnabled(true) is called on the panel.
        if (owner.calculateButton.isEnabled()) {
            owner.calculateButton.setEnabled(false);
            HeapWalkerView view = owner.owner.getView().getHeapWalker();
            view.requestSetById(view.getCurrentObjectSet().getSetNumber());
        }
    }

    final ObjectSetInfoPanel owner;
}

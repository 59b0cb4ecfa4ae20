/*
 * Action behind ObjectSetInfoPanel's use-retained-objects button; it asks the heap walker to show
 * all objects for the current object set's number.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UseRetainedAction extends AbstractAction {
    UseRetainedAction(ObjectSetInfoPanel objectSetInfoPanel) {
        owner = objectSetInfoPanel;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // Ignores triggers while disabled and disables itself first, so one click sends one
        // request; setButtonsEnabled(true) makes it usable again.
        if (owner.retainedButton.isEnabled()) {
            owner.retainedButton.setEnabled(false);
            HeapWalkerView view = owner.owner.getView().getHeapWalker();
            view.showAllObjects(view.getCurrentObjectSet().getSetNumber());
        }
    }

    final ObjectSetInfoPanel owner;
}

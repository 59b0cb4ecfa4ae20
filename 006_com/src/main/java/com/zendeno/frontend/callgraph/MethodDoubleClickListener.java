/*
 * Turns a "doubleClick" property change from the node table into a click on the dialog's primary
 * button.
 */
package com.zendeno.frontend.callgraph;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MethodDoubleClickListener implements PropertyChangeListener {
    final MethodSelectionDialog dialog;

    MethodDoubleClickListener(MethodSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        dialog.getPrimaryButton().doClick();
    }
}

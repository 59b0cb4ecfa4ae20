/*
 * On every mode radio change, recomputes whether the primary button is enabled, so choosing All
 * enables it without a list selection.
 */
package com.zendeno.frontend.config.intercept.methods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionChangeListener implements ActionListener {
    final MethodSelectionDialog owner;
    SelectionChangeListener(MethodSelectionDialog owner) {
        this.owner = owner;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.getPrimaryButton().setEnabled(owner.hasSelection());
    }
}

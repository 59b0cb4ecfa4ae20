/*
 * Forwards the toolbar reset button to the panel's resetToDefaults, which may ask for confirmation
 * before applying the defaults.
 */
package com.zendeno.frontend.config.intercept.methods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetActionListener implements ActionListener {
    final MethodInterceptPanel owner;
    ResetActionListener(MethodInterceptPanel owner) {
        this.owner = owner;
    }
    @Override
    public void actionPerformed(ActionEvent event) {
        owner.resetToDefaults();
    }
}

/*
 * Swing button listener that forwards every action event to enterManually on the
 * MethodInterceptPanel given at construction.
 */
package com.zendeno.frontend.config.intercept.methods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnterManuallyListener implements ActionListener {
    final MethodInterceptPanel target;

    EnterManuallyListener(MethodInterceptPanel list) {
        target = list;
    }

    public void actionPerformed(ActionEvent e) {
        target.enterManually();
    }
}

/*
 * Shows a modal license error dialog, then ends the JVM with status 1. If the dialog throws, as
 * JOptionPane does without a display, the trace is printed and System.exit is not reached.
 */
package com.zendeno.core.comm.internal;

import javax.swing.JOptionPane;

class LicenseErrorNotifier implements Runnable {
    final JpsLoadPerformer performer;

    LicenseErrorNotifier(JpsLoadPerformer performer) {
        this.performer = performer;
    }

    @Override
    public void run() {
        try {
            JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
            System.err.println("License error: aborting");
            System.exit(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}

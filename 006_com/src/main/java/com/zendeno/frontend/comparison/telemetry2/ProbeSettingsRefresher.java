/*
 * Runnable passed to the wizard's runAfterActions. It posts a ProbeCustomEnabler onto the AWT
 * event queue so that the radio button is updated on the event dispatch thread, whatever thread
 * calls it.
 */
package com.zendeno.frontend.comparison.telemetry2;

import java.awt.EventQueue;

class ProbeSettingsRefresher implements Runnable {
    final ProbeSettings settings;

    ProbeSettingsRefresher(ProbeSettings probeSettings) {
        settings = probeSettings;
    }

    @Override
    public void run() {
        EventQueue.invokeLater(new ProbeCustomEnabler(this));
    }
}

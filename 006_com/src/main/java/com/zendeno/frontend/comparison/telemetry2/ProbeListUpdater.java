/*
 * Runnable that replaces the custom probe list and sets the custom radio button to match. A null
 * list means the probes have not been analyzed yet, and an empty list means none were found.
 */
package com.zendeno.frontend.comparison.telemetry2;

import java.util.List;

import javax.swing.JRadioButton;

class ProbeListUpdater implements Runnable {
    final List probes;
    final ProbeSettings settings;

    ProbeListUpdater(ProbeSettings probeSettings, List list) {
        settings = probeSettings;
        probes = list;
    }

    @Override
    public void run() {
        JRadioButton button = settings.modeGroup.getButton(ProbeSourceMode.CUSTOM);
        // Null keeps the button enabled so that choosing it can start analysis. An empty list
        // disables it, and the mode falls back to BUILT_IN so that no disabled option stays
        // selected.
        button.setEnabled(probes == null || probes.size() > 0);
        if (!button.isEnabled()) {
            settings.modeGroup.select(ProbeSourceMode.BUILT_IN);
        }

        settings.customProbeBox.setProbes(probes);
    }
}

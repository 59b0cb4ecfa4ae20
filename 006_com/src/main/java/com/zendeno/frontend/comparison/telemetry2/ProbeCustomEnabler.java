/*
 * Enables or disables the "custom probes" radio button depending on whether the custom probe combo
 * box has any items. It reaches the settings through the refresher that queued it.
 */
package com.zendeno.frontend.comparison.telemetry2;

import javax.swing.JRadioButton;

class ProbeCustomEnabler implements Runnable {
    final ProbeSettingsRefresher refresher;

    ProbeCustomEnabler(ProbeSettingsRefresher probeSettingsRefresher) {
        refresher = probeSettingsRefresher;
    }

    @Override
    public void run() {
        JRadioButton button = refresher.settings.modeGroup.getButton(ProbeSourceMode.CUSTOM);
        // An empty box disables the button. The current selection is not changed here.
        button.setEnabled(refresher.settings.customProbeBox.getItemCount() > 0);
    }
}

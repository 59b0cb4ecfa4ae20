/*
 * Re-applies the CPU settings panel's enabled state on every action event; CpuSettingsPanel
 * registers it on the auto-tune checkbox.
 */
package com.zendeno.frontend.profiling;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AutoTuneToggleListener implements ActionListener {
    final CpuSettingsPanel panel;

    AutoTuneToggleListener(CpuSettingsPanel aPanel) {
        panel = aPanel;
    }

    @Override
    public void actionPerformed(ActionEvent aEvent) {
        panel.updateEnabledState();
    }
}

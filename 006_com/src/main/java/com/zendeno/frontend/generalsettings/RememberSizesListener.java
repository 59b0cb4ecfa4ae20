/*
 * Listens to the remember-window-sizes checkbox and, on each toggle, asks the settings panel to
 * enable or disable its Clear Cache button to match.
 */
package com.zendeno.frontend.generalsettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RememberSizesListener implements ActionListener {
    final GeneralSettingsPanel settingsPanel;

    RememberSizesListener(GeneralSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        settingsPanel.updateClearCacheEnabled();
    }
}

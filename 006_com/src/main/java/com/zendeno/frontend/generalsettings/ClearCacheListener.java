/*
 * Handles the Clear Cache button on the general settings page. It wipes the stored window bounds
 * through WindowBoundsStore, then shows an information message whose parent is the settings panel.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.WindowBoundsStore;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ClearCacheListener implements ActionListener {
    final GeneralSettingsPanel settingsPanel;

    ClearCacheListener(GeneralSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The store is cleared before the message appears, so when the user sees the notice the
        // clear call has already returned.
        WindowBoundsStore.clearStored();
        FrontendUtil.showMessage(settingsPanel, "The cache of the remembered window sizes has been cleared.",
                                 JOptionPane.INFORMATION_MESSAGE);
    }
}

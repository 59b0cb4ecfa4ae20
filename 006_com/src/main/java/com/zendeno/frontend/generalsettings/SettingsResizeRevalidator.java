/*
 * On each resize of the general settings panel, invalidates its wrapping source viewer note and
 * revalidates the panel, so the note rewraps to the new width.
 */
package com.zendeno.frontend.generalsettings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class SettingsResizeRevalidator extends ComponentAdapter {
    final GeneralSettingsPanel settingsPanel;

    SettingsResizeRevalidator(GeneralSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        settingsPanel.sourceViewerNote.invalidate();
        settingsPanel.validate();
    }
}

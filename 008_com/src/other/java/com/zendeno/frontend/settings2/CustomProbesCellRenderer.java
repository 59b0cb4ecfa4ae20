/*
 * Renders list cells for custom probe entries, showing a fixed placeholder label and icon when the
 * cell value is null and the value's own text with the small probes icon otherwise.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.GuiHelper;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class CustomProbesCellRenderer extends DefaultListCellRenderer {
    /**
     * Loaded once per class and shared by every cell this renderer paints.
     */
    private static final Icon NO_PROBES_ICON = GuiHelper.loadIcon("no_custom_probes_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Picked before the super call so the placeholder text can replace a null value in the
        // same branch.
        Icon icon;
        if (value == null) {
            value = "[No custom probes]";
            icon = NO_PROBES_ICON;
        } else {
            icon = SessionSettingsDialog.PROBES_ICON_SMALL;
        }

        // The base renderer clears the icon for any non-Icon value, so setIcon must come after
        // this call or the chosen icon would be lost.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);

        // One component instance is reused for all cells, configured fresh on each call.
        return this;
    }
}

/*
 * Renders list cells for triggers, showing a "no triggers" label and icon for a null value and the
 * value's text with the small triggers icon otherwise.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.GuiHelper;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TriggersCellRenderer extends DefaultListCellRenderer {
    /**
     * Loaded once when the class initialises and shared by every cell.
     */
    private static final Icon NO_TRIGGERS_ICON = GuiHelper.loadIcon("no_triggers_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        if (value == null) {
            // Null marks the empty entry, so a placeholder label replaces the blank text the base
            // renderer would show.
            value = "[No triggers]";
            icon = NO_TRIGGERS_ICON;
        } else {
            icon = SessionSettingsDialog.TRIGGERS_ICON_SMALL;
        }

        // Called before setIcon because the base renderer sets the icon to null for any value that
        // is not an Icon.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);

        // The same component is reused for each cell, so every call sets both text and icon.
        return this;
    }
}

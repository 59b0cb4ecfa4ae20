/*
 * List renderer for triggers. A null entry displays "[No triggers]" with a dedicated icon, and any
 * other value shows its own text with the shared triggers icon from SessionSettingsDialog.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.SessionSettingsDialog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TriggerRenderer extends DefaultListCellRenderer {
    private static final Icon noTriggersIcon = IconLoader.getIcon("no_triggers_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        if (value == null) {
            value = "[No triggers]";
            icon = noTriggersIcon;
        } else {
            icon = SessionSettingsDialog.TRIGGERS_ICON;
        }

        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);

        // The same renderer component is returned and reconfigured for every cell.
        return this;
    }
}

/*
 * Renders trigger set list cells, showing a null value as the "[No triggers]" entry with its own
 * icon.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.classpath.SessionSettingsDialog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TriggerSetRenderer extends DefaultListCellRenderer {

    private static final Icon NO_TRIGGERS_ICON = FrontendUtil.loadImage("no_triggers_16.png");

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        if (value == null) {
            value = "[No triggers]";
            icon = NO_TRIGGERS_ICON;
        } else
            icon = SessionSettingsDialog.TRIGGERS_ICON;
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The icon is set after the super call because DefaultListCellRenderer clears it for any
        // value that is not an Icon.
        setIcon(icon);
        return this;
    }

}

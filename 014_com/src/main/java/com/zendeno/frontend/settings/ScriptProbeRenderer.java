/*
 * List renderer for script probes. A null entry shows the text "[No script probes]" with its own
 * icon, and any other value shows its normal text with the probe category icon.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.j.icons.ProbeIcons;
import com.zendeno.settings.ConfigCategory;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class ScriptProbeRenderer extends DefaultListCellRenderer {
    private static final Icon noProbesIcon = DialogUtil.getIcon("no_custom_probes_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        if (value == null) {
            value = "[No script probes]";
            icon = noProbesIcon;
        } else {
            icon = ProbeIcons.getIcon(ConfigCategory.PROBES);
        }

        // The icon is set after the superclass call, because that call resets the icon for values
        // that are not an Icon.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);

        return this;
    }
}

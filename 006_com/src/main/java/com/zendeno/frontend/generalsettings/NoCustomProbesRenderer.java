/*
 * List renderer for the default custom probe set choice. A null entry is shown as "no custom
 * probes" with its own icon, and any other entry gets the probes category icon.
 */
package com.zendeno.frontend.generalsettings;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.CategoryIcons;
import com.zendeno.settings.ConfigCategory;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class NoCustomProbesRenderer extends DefaultListCellRenderer {

    private static final Icon NO_PROBES_ICON = FrontendUtil.loadImage("no_custom_probes_16.png");

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        // The value is swapped before the superclass call so that the placeholder text is
        // rendered. The icon is set afterwards because that call sets its own icon.
        if (value == null) {
            value = "[No custom probes]";
            icon = NO_PROBES_ICON;
        }
        else {
            icon = CategoryIcons.smallIcon(ConfigCategory.PROBES);
        }
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);
        return this;
    }

}

/*
 * Draws filter list entries with a filters icon and shows a null entry as a default-excludes item
 * with the system template icon.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.cpusettings.TemplateCellRenderer;
import com.zendeno.frontend.classpath.SessionSettingsDialog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class FilterListCellRenderer extends DefaultListCellRenderer {

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {

        Icon icon;
        if (value == null) {
            value = "[Default excludes]";
            icon = TemplateCellRenderer.systemTemplateIcon;
        } else {
            icon = SessionSettingsDialog.FILTERS_ICON;
        }

        // The superclass sets the text and clears the icon for non-Icon values, so setIcon has to
        // follow this call.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);
        return this;
    }
}

/*
 * Renders list cells for exclude filters, showing a default-excludes label with the template
 * default icon for a null value and the value's text with the small filters icon otherwise.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.templates.TemplateRenderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class DefaultExcludesCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        // A null entry stands for the default excludes, so it gets descriptive text instead of an
        // empty label.
        if (value == null) {
            value = "[Default excludes]";
            icon = TemplateRenderer.DEFAULT_ICON;
        } else {
            icon = SessionSettingsDialog.FILTERS_ICON_SMALL;
        }

        // The base call resets the icon to null for non-Icon values; the icon is set afterwards
        // for that reason.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);

        return this;
    }
}

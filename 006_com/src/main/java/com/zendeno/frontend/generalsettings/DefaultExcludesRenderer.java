/*
 * List renderer for the default filter template choice. A null entry is shown as the default
 * excludes with the system icon, and any other entry gets the filters icon.
 */
package com.zendeno.frontend.generalsettings;

import com.zendeno.frontend.profiling.TemplateCellRenderer;
import com.zendeno.frontend.settings.SessionSettingsPage;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class DefaultExcludesRenderer extends DefaultListCellRenderer {

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        // The null value is replaced before the superclass call so that the placeholder text is
        // rendered. The icon is set after that call because the superclass clears it for non-icon
        // values.
        if (value == null) {
            value = "[Default excludes]";
            icon = TemplateCellRenderer.systemIcon;
        }
        else {
            icon = SessionSettingsPage.filtersIcon;
        }
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);
        return this;
    }

}

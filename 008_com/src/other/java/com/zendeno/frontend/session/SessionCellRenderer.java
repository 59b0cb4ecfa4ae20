/*
 * Renders a FilterSettings list entry as its display name with its kind's icon from SessionIcons,
 * and renders a null entry as the text "session deleted".
 */
package com.zendeno.frontend.session;

import com.zendeno.model.FilterSettings;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class SessionCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The renderer is opaque only when the row is selected, so unselected rows show the list's
        // background.
        setOpaque(isSelected);
        FilterSettings settings = (FilterSettings) value;
        super.getListCellRendererComponent(list, settings == null ? "session deleted" : settings.getDisplayName(), index, isSelected, cellHasFocus);
        if (settings != null) {
            setIcon(SessionIcons.getIcon(settings.getKind()));
        }
        return this;
    }
}

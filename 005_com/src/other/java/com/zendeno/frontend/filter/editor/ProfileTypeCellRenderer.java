/*
 * Draws a FilterRuleType table cell as the default label text plus the large icon for that type.
 */
package com.zendeno.frontend.filter.editor;

import com.zendeno.frontend.panels.FilterModeIcons;
import com.zendeno.filter.FilterRuleType;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ProfileTypeCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets the text, colors and selection state; the icon is added
        // afterwards, and this same renderer instance is returned.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        FilterRuleType type = (FilterRuleType) value;
        // A null value gets no icon set here.
        if (type != null) {
            setIcon(FilterModeIcons.getLargeIcon(type));
        }
        return this;
    }

}

/*
 * Renders a filter-type table cell as the default label text with the type's secondary icon added.
 */
package com.zendeno.frontend.filter.editors;

import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.dialogs.IconCache;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TypeCellRenderer extends DefaultTableCellRenderer {
    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets the text, colors and border first, and then the icon is
        // applied; a null value skips the icon step.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        FilterType scope = (FilterType) value;
        if (scope != null) {
            setIcon(IconCache.getSecondaryIcon(scope));
        }
        return this;
    }
}

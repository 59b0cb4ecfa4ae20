/*
 * Table cell renderer that shows a filter type as its label text next to its filter icon.
 */
package com.zendeno.frontend.filters.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FilterTypeRenderer extends DefaultTableCellRenderer {
    public FilterTypeRenderer() {
        super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The cell value must be a non-null FilterType; super has already set the text from its
        // toString, e.g. "Excluded".
        FilterType type = (FilterType)value;
        setIcon(type.getFilterIcon());

        return this;
    }
}

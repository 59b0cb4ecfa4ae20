/*
 * Renders a group cell in a filter table by showing the cell's string value in square brackets
 * next to a group icon.
 */
package com.zendeno.frontend.filters.table;

import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GroupCellRenderer extends DefaultTableCellRenderer {
    // ---------------------------------------------------------------------------
    // Static fields
    // ---------------------------------------------------------------------------

    public static final Icon groupIcon = FrontendUtil.loadImage("group_16.png");

    // ---------------------------------------------------------------------------
    // DefaultTableCellRenderer
    // ---------------------------------------------------------------------------

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String pattern = (String)value;
        // The value is cast to String, so the column must hold strings. The superclass formats the
        // bracketed text, for example pattern abc is shown as [abc] and null as [null], and the
        // icon is set after that call.
        super.getTableCellRendererComponent(table, "[" + pattern + "]", isSelected, hasFocus, row, column);
        setIcon(groupIcon);
        return this;
    }
}

/*
 * Table cell renderer for group names that draws the name in square brackets with the shared group
 * icon.
 */
package com.zendeno.frontend.filters.ui;

import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GroupCellRenderer extends DefaultTableCellRenderer {
    /**
     * Shared with GroupNameEditor, so the editor label and the rendered cells show the same icon.
     */
    public static final Icon GROUP_ICON = FrontendUtil.loadImage("group_16.png");

    public GroupCellRenderer() {
        super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // For example "core" renders as "[core]", and a null value shows as "[null]".
        String name = (String)value;
        super.getTableCellRendererComponent(table, "[" + name + "]", isSelected, hasFocus, row, column);
        setIcon(GROUP_ICON);

        return this;
    }
}

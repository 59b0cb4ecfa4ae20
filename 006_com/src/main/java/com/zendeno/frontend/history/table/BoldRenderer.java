/*
 * Cell renderer that draws each cell in a bold version of its starting font, keeping the rest of
 * the styled renderer's per-cell setup.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.StyledCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;

class BoldRenderer extends StyledCellRenderer {
    private Font boldFont;

    BoldRenderer() {
        super(SwingConstants.LEFT, true, true);
        // The bold font is derived once, from the font the renderer has at construction.
        boldFont = getFont().deriveFont(Font.BOLD);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set after the super call so the bold font replaces whatever font the superclass chose
        // for this cell.
        setFont(boldFont);
        return this;
    }
}

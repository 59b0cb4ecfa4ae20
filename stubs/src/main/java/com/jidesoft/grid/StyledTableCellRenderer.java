// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.swing.StyledLabel;
import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/** Table renderer on a {@link StyledLabel}: shows the value's text with the style ranges a subclass sets. */
public class StyledTableCellRenderer extends StyledLabel implements TableCellRenderer {
    private static final Border NO_FOCUS = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    public StyledTableCellRenderer() {
        setOpaque(true);
        setBorder(NO_FOCUS);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        setFont(table.getFont());
        Border focus = hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null;
        setBorder(focus != null ? focus : NO_FOCUS);
        clearStyleRanges();
        setIcon(null);
        customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        return this;
    }

    /** Sets the text (and style ranges) for the value; subclasses add styles. */
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                        int column) {
        setText(value == null ? "" : value.toString());
    }
}

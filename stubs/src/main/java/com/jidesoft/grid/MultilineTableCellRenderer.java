// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/** Shows a cell's text on several lines (wrapped at words). */
public class MultilineTableCellRenderer extends JTextArea implements TableCellRenderer {
    private com.jidesoft.converter.ConverterContext converterContext;

    public com.jidesoft.converter.ConverterContext getConverterContext() {
        return converterContext;
    }

    public void setConverterContext(com.jidesoft.converter.ConverterContext converterContext) {
        this.converterContext = converterContext;
    }

    public MultilineTableCellRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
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
        setValue(value);
        adjustUI();
        return this;
    }

    /** Shows the value's text. */
    protected void setValue(Object value) {
        setText(value == null ? "" : value.toString());
    }

    /** Lets a subclass adjust colors and fonts after the value is set. */
    protected void adjustUI() {
    }
}

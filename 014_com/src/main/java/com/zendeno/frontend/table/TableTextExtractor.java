/*
 * Turns the header and cell contents of a JTable into strings, column by column from a starting
 * view column, and appends them to a list the caller supplies. Columns whose cell renderer is a
 * ValueCollector add their own strings from the raw header or cell value. For all other columns,
 * the header value's toString is used, or the text is read back from the renderer's component
 * through getCellText. addRowTexts returns false once the row index passes the model's last row.
 */
package com.zendeno.frontend.table;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableTextExtractor {

    public static void addHeaderTexts(final JTable table, final int startColumn, final List<String> texts) {
        TableColumnModel columnModel = table.getColumnModel();
        // Columns before startColumn are skipped; if startColumn exceeds the column count, the
        // difference is negative and the loop adds nothing.
        final int columnCount = columnModel.getColumnCount() - startColumn;
        for (int c = 0; c < columnCount; c++) {
            TableColumn column = columnModel.getColumn(c + startColumn);
            String headerValue = column.getHeaderValue().toString();
            TableCellRenderer cellRenderer = column.getCellRenderer();
            if (cellRenderer instanceof ValueCollector) {
                ((ValueCollector) cellRenderer).addString(texts, headerValue);
            } else {
                texts.add(headerValue);
            }
        }
    }

    public static boolean addRowTexts(final int r, final AbstractTableModel model, final JTable table, final int startColumn, final List<String> texts) {
        TableColumnModel columnModel = table.getColumnModel();
        final int columnCount = columnModel.getColumnCount() - startColumn;

        // Checked before texts is used, so passing a null list only tests whether row r exists.
        if (r >= model.getRowCount()) {
            return false;
        }
        if (texts != null) {
            for (int c = 0; c < columnCount; c++) {
                TableColumn column = columnModel.getColumn(c + startColumn);
                int modelIndex = column.getModelIndex();
                Object value = model.getValueAt(r, modelIndex);
                TableCellRenderer cellRenderer = column.getCellRenderer();
                // The renderer is asked for a component even for ValueCollector columns, with
                // selection and focus off and the model index given as the column argument. A
                // renderer that returns something other than a JComponent fails this cast.
                final JComponent comp = (JComponent) cellRenderer.getTableCellRendererComponent(table, value, false, false, r, modelIndex);
                if (cellRenderer instanceof ValueCollector) {
                    ((ValueCollector) cellRenderer).addValue(texts, value);
                } else {
                    texts.add(getCellText(comp));
                }
            }
        }
        return true;
    }

    public static String getCellText(JComponent comp) {
        if (comp instanceof JLabel) {
            return ((JLabel) comp).getText();
        }
        // For panels, only direct JLabel children are read, and their texts are joined with no
        // separator: labels "a" and "b" give "ab".
        if (comp instanceof JPanel) {
            Component[] components = comp.getComponents();
            StringBuilder sb = new StringBuilder();
            for (Component component : components) {
                if (component instanceof JLabel) {
                    sb.append(((JLabel) component).getText());
                }
            }
            return sb.toString();
        }
        // Any other component yields an empty string, not null.
        return "";
    }
}

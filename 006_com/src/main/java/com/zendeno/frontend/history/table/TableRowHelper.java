package com.zendeno.frontend.history.table;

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

/**
 * Helper methods to extract the texts of table headers and rows.
 */
public class TableRowHelper {
    /**
     * Collect the header texts.
     * @param table          the table.
     * @param firstColumnNo  the index of the first column to add to the list.
     * @param strings        the output list.
     */
    public static void collectHeaders(JTable table, int firstColumnNo, List strings) {
        TableColumnModel columnModel = table.getColumnModel();
        // If firstColumnNo is at or past the column count, this is zero or negative and nothing is
        // added.
        int columnCount = columnModel.getColumnCount() - firstColumnNo;

        for (int i = 0; i < columnCount; i++) {
            // Columns are visited in view order, skipping the first firstColumnNo columns.
            TableColumn column = columnModel.getColumn(i + firstColumnNo);
            String value = column.getHeaderValue().toString();
            TableCellRenderer tableCellRenderer = column.getCellRenderer();

            // Renderers that are ValueMatchers decide what is added for the header instead of the
            // plain header text.
            if (tableCellRenderer instanceof ValueMatcher) {
                ((ValueMatcher) tableCellRenderer).filterByText(strings, value);
            }
            else {
                strings.add(value);
            }
        }
    }

    /**
     * Collect the column texts.
     * @param row           the number of the row to convert.
     * @param model         the table model.
     * @param table         the table.
     * @param firstColumnNo the index of the first column to add to the list.
     * @param strings       the output list.
     * @return <code>false</code> if the row number was out of bounds - otherwise <code>true</code>.
     */
    public static boolean collectRowValues(int row, AbstractTableModel model, JTable table, int firstColumnNo, List strings) {
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount() - firstColumnNo;

        // A row at or past the model's row count returns false and leaves the output list
        // untouched.
        if (row >= model.getRowCount()) {
            return false;
        }

        // With a null list only the bounds check is done.
        if (strings != null) {
            for (int i = 0; i < columnCount; i++) {
                TableColumn column = columnModel.getColumn(i + firstColumnNo);
                int modelIndex = column.getModelIndex();
                Object value = model.getValueAt(row, modelIndex);
                TableCellRenderer tableCellRenderer = column.getCellRenderer();
                // The renderer is configured before the ValueMatcher check, using the model column
                // index rather than the view index.
                JComponent component = (JComponent) tableCellRenderer.getTableCellRendererComponent(table, value, false, false, row, modelIndex);

                if (tableCellRenderer instanceof ValueMatcher) {
                    ((ValueMatcher) tableCellRenderer).filterByValue(strings, value);
                }
                else {
                    strings.add(getComponentText(component));
                }
            }
        }

        return true;
    }

    /**
     * Get the text value of the text component.
     * @param component the text component.
     * @return the text value of the text component. Extracts text from JLabel or JPanel, returns
     *         an empty string in all other cases.
     */
    public static String getComponentText(JComponent component) {
        if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        }

        // The texts of the panel's direct JLabel children are joined without a separator, in child
        // order. For example, labels "12" and " ms" give "12 ms". Nested panels are not searched.
        if (component instanceof JPanel) {
            Component[] components = component.getComponents();
            StringBuilder buffer = new StringBuilder();

            for (int i = 0; i < components.length; i++) {
                Component innerComponent = components[i];
                if (innerComponent instanceof JLabel) {
                    buffer.append(((JLabel) innerComponent).getText());
                }
            }

            return buffer.toString();
        }

        return "";
    }
}

/*
 * Collects plain strings for a table's column headers and for one model row, for export. Both
 * methods walk the view's columns from offset on, so earlier columns are skipped. A renderer
 * implementing ExportableCell appends its own text, and any other column adds exactly one string,
 * taken from the header value or from the rendered component.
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

/**
 * Utility methods for collecting the texts of a table's header and rows.
 */
public class HeaderUtil {
  /**
   * For a table with 5 columns and offset 1, columns 1 to 4 are read; header values must be
   * non-null because toString is called on them.
   */
  public static void collectHeaderTexts(JTable table, int offset, List<String> buffer) {
    TableColumnModel colModel = table.getColumnModel();
    int colCount = colModel.getColumnCount() - offset;
    for (int col = 0; col < colCount; col++) {
      TableColumn column = colModel.getColumn(col + offset);
      String header = column.getHeaderValue().toString();
      TableCellRenderer cellRenderer = column.getCellRenderer();
      if (cellRenderer instanceof ExportableCell) {
        ((ExportableCell) cellRenderer).appendHeaderText(buffer, header);
      } else {
        buffer.add(header);
      }
    }
  }

  /**
   * Returns false without touching the buffer once row reaches the model's row count, so a caller
   * can loop from row 0 until false; otherwise it appends the values for every column from offset
   * on and returns true.
   */
  public static boolean collectRowTexts(int row, AbstractTableModel model, JTable table, int offset, List<String> buffer) {
    TableColumnModel colModel = table.getColumnModel();
    int colCount = colModel.getColumnCount() - offset;
    if (row >= model.getRowCount()) {
      return false;
    }

    for (int col = 0; col < colCount; col++) {
      TableColumn column = colModel.getColumn(col + offset);
      // The view column is mapped to its model index so that reordered columns still read the
      // matching model value.
      final int columnIndex = column.getModelIndex();
      Object value = model.getValueAt(row, columnIndex);
      TableCellRenderer cellRenderer = column.getCellRenderer();
      // The renderer is always invoked, unselected and unfocused, because the component it returns
      // supplies the text for non-exportable cells.
      JComponent cellRendererComponent =
          (JComponent) cellRenderer.getTableCellRendererComponent(table, value, false, false, row, columnIndex);
      if (cellRenderer instanceof ExportableCell) {
        ((ExportableCell) cellRenderer).appendValueText(buffer, value);
      } else {
        // Components that are neither labels nor panels give an empty string, which keeps one
        // entry per column so rows line up with the header.
        String text = "";
        if (cellRendererComponent instanceof JLabel) {
          text = ((JLabel) cellRendererComponent).getText();
        } else if (cellRendererComponent instanceof JPanel) {
          // Only the panel's direct JLabel children are read, and their texts are joined with no
          // separator; nested containers are not searched.
          Component[] components = cellRendererComponent.getComponents();
          StringBuffer all = new StringBuffer();
          for (Component comp : components) {
            if (comp instanceof JLabel) {
              all.append(((JLabel) comp).getText());
            }
          }
          text = all.toString();
        }
        buffer.add(text);
      }
    }

    return true;
  }
}

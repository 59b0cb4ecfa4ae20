// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows another table model as it is, or transposed: then each column of the source is a row,
 * the first column holds the source column names, and each source row is a column.
 */
public class TransposeTableModel extends AbstractTableModel {
    private final TableModel model;
    private boolean transposed;
    private String transposedColumnName = "";

    public TransposeTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(e -> fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW)));
    }

    public TableModel getActualModel() {
        return model;
    }

    public boolean isTransposed() {
        return transposed;
    }

    public void setTransposed(boolean transposed) {
        if (this.transposed != transposed) {
            this.transposed = transposed;
            fireTableStructureChanged();
        }
    }

    public String getTransposedColumnName() {
        return transposedColumnName;
    }

    /** Header of the first column of the transposed table, the one with the source column names. */
    public void setTransposedColumnName(String name) {
        this.transposedColumnName = name;
        if (transposed) {
            fireTableStructureChanged();
        }
    }

    @Override
    public int getRowCount() {
        return transposed ? model.getColumnCount() : model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return transposed ? model.getRowCount() + 1 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        if (!transposed) {
            return model.getColumnName(column);
        }
        return column == 0 ? transposedColumnName : String.valueOf(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if (!transposed) {
            return model.getColumnClass(column);
        }
        return column == 0 ? String.class : Object.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (!transposed) {
            return model.getValueAt(rowIndex, columnIndex);
        }
        return columnIndex == 0 ? model.getColumnName(rowIndex) : model.getValueAt(columnIndex - 1, rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (!transposed) {
            return model.isCellEditable(rowIndex, columnIndex);
        }
        return columnIndex > 0 && model.isCellEditable(columnIndex - 1, rowIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (!transposed) {
            model.setValueAt(value, rowIndex, columnIndex);
        } else if (columnIndex > 0) {
            model.setValueAt(value, columnIndex - 1, rowIndex);
        }
    }
}

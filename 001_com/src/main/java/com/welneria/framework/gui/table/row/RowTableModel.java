package com.welneria.framework.gui.table.row;

import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;
import com.welneria.framework.gui.table.columns.ColumnTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of row objects; each row reads and writes its own cells.
 */
public class RowTableModel<R extends ColumnTableModel<?>> extends AbstractTableModel {
    private final ColumnDefinition[] columns;
    private final List<R> rows = new ArrayList<>();

    public RowTableModel(ColumnDefinition[] columns) {
        this.columns = columns;
    }

    public List<R> getRows() {
        return new ArrayList<>(rows);
    }

    public void setRows(List<R> newRows) {
        rows.clear();
        rows.addAll(newRows);
        fireTableDataChanged();
    }

    public R getRow(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public int getRowIndex(Object row) {
        return rows.indexOf(row);
    }

    public void addRow(R row) {
        rows.add(row);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public void removeRow(int index) {
        rows.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public ColumnInfo getColumnInfo(int column) {
        return columns[column].getColumnInfo();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return getColumnInfo(column).getTitle();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return getColumnInfo(column).getType();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return getColumnInfo(column).isEditable();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row).getValueAt(column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        rows.get(row).setValueAt(value, column);
        fireTableCellUpdated(row, column);
    }
}

/*
 * Table model over a fixed array of column names and rows supplied by the host. Every cell is
 * editable, and each edit is logged to standard output and written straight into that array.
 */
package com.welneria.framework.gui.hover.demo;

import javax.swing.table.AbstractTableModel;

class DemoTableModel extends AbstractTableModel {
    final String[] columnNames;
    final Object[][] data;
    final DemoHost owner;

    DemoTableModel(DemoHost host, String[] columnNames, Object[][] data) {
        this.owner = host;
        this.columnNames = columnNames;
        this.data = data;
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    public int getRowCount() {
        return this.data.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return this.data[rowIndex][columnIndex];
    }

    public String getColumnName(int columnIndex) {
        return this.columnNames[columnIndex];
    }

    /**
     * The type is taken from row 0, so the model needs at least one row with a non-null value in
     * every column, or this call throws.
     */
    public Class getColumnClass(int columnIndex) {
        return this.getValueAt(0, columnIndex).getClass();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        System.out.println("Setting value to: " + aValue);
        // The caller's array is modified in place, so the host sees every edit.
        this.data[rowIndex][columnIndex] = aValue;
    }
}

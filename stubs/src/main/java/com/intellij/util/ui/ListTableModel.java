// Stand-in for the IDE's list-backed table model, which only the IntelliJ IDEA host supplies.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;

public class ListTableModel<Item> extends AbstractTableModel {
    private ColumnInfo<Item, ?>[] columnInfos;
    private List<Item> items;
    private boolean sortable;
    private int sortColumn;
    private SortOrder sortOrder;

    @SafeVarargs
    public ListTableModel(ColumnInfo<Item, ?>... columnInfos) {
        this(columnInfos, new ArrayList<>(), 0, SortOrder.ASCENDING);
    }

    public ListTableModel(ColumnInfo<Item, ?>[] columnInfos, List<Item> items, int selectedColumn, SortOrder order) {
        this.columnInfos = columnInfos;
        this.items = new ArrayList<>(items);
        this.sortColumn = selectedColumn;
        this.sortOrder = order;
    }

    public ColumnInfo<Item, ?>[] getColumnInfos() {
        return columnInfos;
    }

    public void setColumnInfos(ColumnInfo<Item, ?>[] columnInfos) {
        this.columnInfos = columnInfos;
        fireTableStructureChanged();
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = new ArrayList<>(items);
        sort();
        fireTableDataChanged();
    }

    public Item getItem(int row) {
        return items.get(row);
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public void sortByColumn(int column, SortOrder order) {
        sortColumn = column;
        sortOrder = order;
        sort();
        fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private void sort() {
        if (!sortable || sortColumn < 0 || sortColumn >= columnInfos.length) {
            return;
        }
        Comparator<Item> comparator = (Comparator<Item>) columnInfos[sortColumn].getComparator();
        if (comparator != null) {
            items.sort(sortOrder == SortOrder.DESCENDING ? comparator.reversed() : comparator);
        }
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return columnInfos.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnInfos[column].getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnInfos[column].getColumnClass();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return columnInfos[column].valueOf(items.get(row));
    }
}

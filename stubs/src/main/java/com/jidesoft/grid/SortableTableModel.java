// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** Shows the rows of another table model sorted by one column. */
public class SortableTableModel extends AbstractTableModel implements IndexedRowTableModelWrapper {

    /** Decides what a request to sort a column does. */
    @FunctionalInterface
    public interface SortOrderHandler {
        void sortOrderChanged(int column, boolean ascending);
    }

    private final TableModel model;
    private int[] indexes = new int[0];
    private int sortedColumn = -1;
    private boolean ascending = true;
    private SortOrderHandler sortOrderHandler;
    private final List<java.util.function.Consumer<SortEvent>> sortListeners = new ArrayList<>();

    public SortableTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(e -> {
            resort();
            fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW == e.getFirstRow()
                    ? TableModelEvent.HEADER_ROW : 0, Integer.MAX_VALUE));
        });
        resort();
    }

    @Override
    public TableModel getActualModel() {
        return model;
    }

    @Override
    public int getActualRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < indexes.length ? indexes[rowIndex] : -1;
    }

    /** The view row that shows the given row of the wrapped model, or -1. */
    public int getSortedRowAt(int actualRow) {
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] == actualRow) {
                return i;
            }
        }
        return -1;
    }

    public void setSortOrderHandler(SortOrderHandler handler) {
        this.sortOrderHandler = handler;
    }

    /** Asks the sort order handler (if any) to sort the column, else sorts it. */
    public void toggleSortOrder(int column) {
        boolean asc = !isColumnSorted(column) || !ascending;
        if (sortOrderHandler != null) {
            sortOrderHandler.sortOrderChanged(column, asc);
        } else {
            sortColumn(column, true, asc);
        }
    }

    public boolean isColumnSorted(int column) {
        return column == sortedColumn;
    }

    public boolean isColumnAscending(int column) {
        return column == sortedColumn && ascending;
    }

    public int getSortedColumn() {
        return sortedColumn;
    }

    /** Sorts by the column; reset drops any earlier sort column. */
    public void sortColumn(int column, boolean reset, boolean ascending) {
        this.sortedColumn = column;
        this.ascending = ascending;
        resort();
        fireTableDataChanged();
        fireSortChanged();
    }

    public void reverseColumnSortOrder(int column) {
        sortColumn(column, true, !(column == sortedColumn && ascending));
    }

    public void unsort() {
        sortedColumn = -1;
        resort();
        fireTableDataChanged();
        fireSortChanged();
    }

    void addSortListener(java.util.function.Consumer<SortEvent> l) {
        sortListeners.add(l);
    }

    private void fireSortChanged() {
        SortEvent e = new SortEvent(this, sortedColumn, ascending);
        for (java.util.function.Consumer<SortEvent> l : new ArrayList<>(sortListeners)) {
            l.accept(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void resort() {
        int n = model.getRowCount();
        Integer[] rows = new Integer[n];
        for (int i = 0; i < n; i++) {
            rows[i] = i;
        }
        if (sortedColumn >= 0 && sortedColumn < model.getColumnCount()) {
            Collator collator = Collator.getInstance();
            Comparator<Integer> cmp = (a, b) -> {
                Object x = model.getValueAt(a, sortedColumn);
                Object y = model.getValueAt(b, sortedColumn);
                if (x == y) {
                    return 0;
                }
                if (x == null) {
                    return -1;
                }
                if (y == null) {
                    return 1;
                }
                if (x instanceof Comparable && x.getClass().isInstance(y)) {
                    return ((Comparable) x).compareTo(y);
                }
                return collator.compare(x.toString(), y.toString());
            };
            Arrays.sort(rows, ascending ? cmp : cmp.reversed());
        }
        indexes = new int[n];
        for (int i = 0; i < n; i++) {
            indexes[i] = rows[i];
        }
    }

    @Override
    public int getRowCount() {
        return indexes.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        return actual < 0 ? null : model.getValueAt(actual, columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        return actual >= 0 && model.isCellEditable(actual, columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        if (actual >= 0) {
            model.setValueAt(value, actual, columnIndex);
        }
    }
}

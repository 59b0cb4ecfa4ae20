// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** Shows the rows of another table model that pass a row filter. */
public class FilterableTableModel extends AbstractTableModel implements IndexedRowTableModelWrapper {
    private final TableModel model;
    private IntPredicate filter = row -> true;
    private int[] rows = new int[0];

    public FilterableTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(e -> {
            refilter();
            fireTableChanged(new TableModelEvent(this, e.getFirstRow() == TableModelEvent.HEADER_ROW
                    ? TableModelEvent.HEADER_ROW : 0, Integer.MAX_VALUE));
        });
        refilter();
    }

    /** Keeps only the rows (of the wrapped model) the predicate accepts. */
    public void setRowFilter(IntPredicate filter) {
        this.filter = filter == null ? row -> true : filter;
        refilter();
        fireTableDataChanged();
    }

    private void refilter() {
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            if (filter.test(i)) {
                keep.add(i);
            }
        }
        rows = keep.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public TableModel getActualModel() {
        return model;
    }

    @Override
    public int getActualRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.length ? rows[rowIndex] : -1;
    }

    @Override
    public int getRowCount() {
        return rows.length;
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
        int r = getActualRowAt(rowIndex);
        return r < 0 ? null : model.getValueAt(r, columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        int r = getActualRowAt(rowIndex);
        return r >= 0 && model.isCellEditable(r, columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        int r = getActualRowAt(rowIndex);
        if (r >= 0) {
            model.setValueAt(value, r, columnIndex);
        }
    }
}

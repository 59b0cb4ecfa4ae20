// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over a tree of {@link Row}s hung below an invisible {@link RootExpandableRow}. The
 * table rows are the rows whose ancestors are all expanded, in depth-first order.
 */
public abstract class TreeTableModel<T extends Row> extends AbstractTableModel implements ITreeTableModel<T> {
    private final RootExpandableRow root = new RootExpandableRow(this);
    private final List<Row> visibleRows = new ArrayList<>();
    private boolean adjusting;

    public TreeTableModel() {
    }

    public TreeTableModel(List<? extends T> rows) {
        this();
        setOriginalRows(rows);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    /** Replaces the top-level rows. */
    public void setOriginalRows(List<? extends T> rows) {
        adjusting = true;
        try {
            root.setChildren(rows == null ? new ArrayList<>() : new ArrayList<Object>(rows));
        } finally {
            adjusting = false;
        }
        treeStructureChanged();
    }

    /** The top-level rows. */
    @SuppressWarnings("unchecked")
    public List<T> getOriginalRows() {
        return (List<T>) root.getChildren();
    }

    /** The rows that are shown now, top to bottom. */
    @SuppressWarnings("unchecked")
    public List<T> getRows() {
        return (List<T>) (List<?>) new ArrayList<>(visibleRows);
    }

    @Override
    public int getRowCount() {
        return visibleRows.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < visibleRows.size() ? (T) visibleRows.get(rowIndex) : null;
    }

    @Override
    public int getRowIndex(Row row) {
        for (int i = 0; i < visibleRows.size(); i++) {
            if (visibleRows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row == null ? null : row.getValueAt(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        if (row != null) {
            row.setValueAt(value, columnIndex);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row != null && row.isCellEditable(columnIndex);
    }

    /** The editor context of a cell: the row's, for its column. */
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row == null ? null : row.getEditorContextAt(columnIndex);
    }

    /** The converter context of a cell: the row's, for its column. */
    public com.jidesoft.converter.ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row == null ? null : row.getConverterContextAt(columnIndex);
    }

    /** The value type of a cell: the row's, else the column's. */
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        Class<?> c = row == null ? null : row.getCellClassAt(columnIndex);
        return c != null ? c : getColumnClass(columnIndex);
    }

    /** Adds a top-level row. */
    public int addRow(T row) {
        return addRow(root, row);
    }

    /** Adds a row as the last child of the given parent. */
    public int addRow(ExpandableRow parent, Row row) {
        return addRow(parent, parent == null ? root.getChildrenCount() : parent.getChildrenCount(), row);
    }

    /** Adds a row as child number index of the given parent; answers its table row or -1 if hidden. */
    public int addRow(ExpandableRow parent, int index, Row row) {
        Expandable p = parent == null ? root : parent;
        p.addChild(index, row);
        treeStructureChanged();
        return getRowIndex(row);
    }

    /** Removes the row (with its children) from its parent. */
    public void removeRow(Row row) {
        if (row == null) {
            return;
        }
        Expandable parent = row.getParent();
        if (parent != null) {
            parent.removeChild(row);
        }
        treeStructureChanged();
    }

    /** Removes the row shown at rowIndex (with its children). */
    public void removeRow(int rowIndex) {
        removeRow(getRowAt(rowIndex));
    }

    /** Moves the row one place up among its siblings. */
    public void moveUpRow(Row row) {
        move(row, -1);
    }

    /** Moves the row one place down among its siblings. */
    public void moveDownRow(Row row) {
        move(row, 1);
    }

    private void move(Row row, int delta) {
        Expandable parent = row.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.getChildIndex(row);
        int target = index + delta;
        if (index < 0 || target < 0 || target >= parent.getChildrenCount()) {
            return;
        }
        parent.removeChild(row);
        parent.addChild(target, row);
        treeStructureChanged();
    }

    /** Expands or collapses the row shown at rowIndex. */
    public void expandRow(int rowIndex, boolean expand) {
        Row row = getRowAt(rowIndex);
        if (row instanceof Expandable) {
            ((Expandable) row).setExpanded(expand);
        }
    }

    /** Recomputes the visible rows from the tree and tells the listeners. */
    public void refresh() {
        rebuild();
        fireTableDataChanged();
    }

    /** Called by the rows when children are added or removed, or a row is expanded or collapsed. */
    protected void treeStructureChanged() {
        if (adjusting) {
            return;
        }
        refresh();
    }

    /** Tells the listeners that the row's cells changed. */
    protected void rowUpdated(Row row) {
        int index = getRowIndex(row);
        if (index >= 0) {
            fireTableRowsUpdated(index, index);
        }
    }

    private void rebuild() {
        visibleRows.clear();
        collect(root);
    }

    private void collect(Expandable parent) {
        for (Object child : parent.getChildren()) {
            if (child instanceof Row) {
                visibleRows.add((Row) child);
                if (child instanceof Expandable && ((Expandable) child).isExpanded()) {
                    collect((Expandable) child);
                }
            }
        }
    }
}

/*
 * Tree-table model that wraps a MonitorTableModel, taking column count, names, classes and cell
 * spans from it while the tree holds the rows. No row can be expanded. setSpanColumn sorts the
 * wrapped model by the given column, then walks the tree so the row models nested in it are sorted
 * as well.
 */
package com.zendeno.frontend.history.table;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;

public class TreeSpanModel extends TreeTableModel implements SpanModel {
    private MonitorTableModel dataModel;

    public TreeSpanModel(MonitorTableModel dataModel) {
        this.dataModel = dataModel;
    }

    public void clearRows() {
        // Empties the tree by removing every child of the root row; the wrapped data model is left
        // unchanged.
        RootExpandableRow root = (RootExpandableRow) getRoot();
        root.removeAllChildren();
    }

    public MonitorTableModel getDataModel() {
        return dataModel;
    }

    public int getColumnCount() {
        return dataModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return dataModel.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        // Column 0 reports TreeTableModel.class instead of the data model's class; every other
        // column passes through.
        if (column == 0) {
            return TreeTableModel.class;
        } else {
            return dataModel.getColumnClass(column);
        }
    }

    public boolean isRowExpandable(Row row) {
        return false;
    }

    public void setSpanColumn(int spanColumn) {
        dataModel.sortByColumn(spanColumn);
        updateRows((ExpandableRow)getRoot(), spanColumn);
    }

    /**
     * Recursive depth-first walk over TableModelAdapter children. At each level only the first
     * child whose model differs from the wrapped one gets sorted, because found is set right
     * after, yet every adapter child is still recursed into with a fresh flag. Example: children
     * A, B and C with models m1, m1 and m2 sort only m1 at this level, then visit A, B and C in
     * turn.
     */
    private void updateRows(ExpandableRow parent, int spanColumn) {
        int childrenCount = parent.getChildrenCount();

        boolean found = false;
        for (int i = 0; i < childrenCount; i++) {
            Object child = parent.getChildAt(i);
            if (child instanceof TableModelAdapter) {
                TableModelAdapter row = (TableModelAdapter)child;
                MonitorTableModel childDataModel = row.getModel();
                if ((childDataModel != dataModel) && !found) {
                    childDataModel.sortByColumn(spanColumn);
                    found = true;
                }

                updateRows(row, spanColumn);
            }
        }
    }

    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        return dataModel.getCellSpanAt(rowIndex, columnIndex);
    }

    public boolean isCellSpanOn() {
        return dataModel.isCellSpanOn();
    }
}

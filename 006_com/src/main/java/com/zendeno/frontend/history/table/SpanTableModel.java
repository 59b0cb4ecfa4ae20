/*
 * One-row table model behind a SpanningTable that mirrors the source table's data model. Column
 * count and values come from the MonitorTableModel reached through the spanning table's
 * sourceTable, unwrapped from a TreeSpanModel when the source model is a tree table model. Values
 * come only from a model that is also a RowSource; otherwise every cell is null.
 */
package com.zendeno.frontend.history.table;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

class SpanTableModel extends AbstractTableModel implements SpanModel {
    /**
     * One CellSpan object is reused and changed on every call, so a caller must read it before
     * calling getCellSpanAt again.
     */
    private CellSpan span = new CellSpan(0, 0, 1, 1);
    final SpanningTable spanTable;

    SpanTableModel(SpanningTable spanTable) {
        this.spanTable = spanTable;
    }

    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        // The data model's getRowSpan for this column gives the span width; a value of 1 or less
        // means no span and returns null.
        int columnSpan = getDataModel().getRowSpan(columnIndex);
        if (columnSpan > 1) {
            span.setRow(rowIndex);
            span.setColumnSpan(columnSpan);
            return span;
        }

        return null;
    }

    public boolean isCellSpanOn() {
        return true;
    }

    public int getRowCount() {
        return 1;
    }

    public int getColumnCount() {
        MonitorTableModel model = getDataModel();
        return model.getColumnCount();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        MonitorTableModel model = getDataModel();

        Object retVal = null;
        if (model instanceof RowSource) {
            retVal = ((RowSource)model).getValueAtColumn(columnIndex);
        }

        return retVal;
    }

    private MonitorTableModel getDataModel() {
        TableModel tableModel = spanTable.sourceTable.getModel();
        if (tableModel instanceof TreeTableModel) {
            return ((TreeSpanModel)tableModel).getDataModel();
        }

        return (MonitorTableModel)tableModel;
    }
}

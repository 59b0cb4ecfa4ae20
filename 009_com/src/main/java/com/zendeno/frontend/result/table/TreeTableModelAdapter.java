/*
 * Presents a ResultTableModel as a JIDE tree table model of Row objects. Column count, names,
 * classes, header tooltips and cell spans all come from the wrapped model. The exception is column
 * 0, which reports TreeTableModel.class. expandToLevel asks the wrapped model whether the level
 * option applies and, if so, walks the result rows below the root.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.columns.ColumnTextProvider;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;

public class TreeTableModelAdapter<M extends ResultTableModel> extends TreeTableModel<Row> implements ColumnTextProvider, SpanModel {
    private M model;

    public TreeTableModelAdapter(M model) {
        this.model = model;
    }

    public void clearRows() {
        ((RootExpandableRow)getRoot()).removeAllChildren();
    }

    /**
     * Header text is taken from the wrapped model's column tooltips.
     */
    @Override public String getColumnTitle(int col) {
        return getModel().getColumnTooltip(col);
    }


    public M getModel() {
        return model;
    }

    @Override public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override public Class getColumnClass(int column) {
        if (column == 0) {
            return TreeTableModel.class;
        }
        return model.getColumnClass(column);
    }

    /**
     * Returns whether the wrapped model accepted the level; AbstractTreeTablePanel clears the rows
     * when this is false.
     */
    public boolean expandToLevel(int expandLevel, boolean reset) {
        if (model.isOptionSelected(expandLevel, reset)) {
            Row rootRow = (Row)getRoot();
            expandChildren((ExpandableRow)rootRow, expandLevel);
            return true;
        }
        return false;
    }

    /**
     * Descends only through ResultTreeRow children. Within each call, the first child whose own
     * model differs from the wrapped model has that model's isOptionSelected invoked once with
     * reset false.
     */
    private void expandChildren(ExpandableRow row, int expandLevel) {
        int count = row.getChildrenCount();
        boolean useOtherModels = false;
        for (int i = 0; i < count; ++i) {
            if (row.getChildAt(i) instanceof ResultTreeRow modelRow) {
                ResultTableModel m = modelRow.getTable();
                if (m != model && !useOtherModels) {
                    m.isOptionSelected(expandLevel, false);
                    useOtherModels = true;
                }
                expandChildren(modelRow, expandLevel);
            }
        }
    }

    public boolean canSelectRow(Row row) {
        return false;
    }

    public CellSpan getCellSpanAt(int row, int column) {
        return model.getCellSpanAt(row, column);
    }

    public boolean isCellSpanOn() {
        return model.isCellSpanOn();
    }
}

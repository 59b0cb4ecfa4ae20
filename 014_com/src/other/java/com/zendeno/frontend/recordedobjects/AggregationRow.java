/*
 * Table row for one class reference in an aggregation view. Difference columns are formatted from
 * the object the model finds for this row together with the row's reference. The bar renderer's
 * maximum is the primary value of that found object. Other columns fall back to ClassRefRow, and
 * the model getters cast the inherited summary or column model to ObjectTreeModel.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.j.allocationdiff.DifferenceColumn;
import com.zendeno.frontend.views2.viewselector.stacktrace.ClassRefRow;
import com.zendeno.frontend.summaryview.BarCellRenderer;
import com.zendeno.frontend.summaryview.CountSizeTableModel;

public class AggregationRow extends ClassRefRow {

    public AggregationRow(ClassRef itemRef, SortableTableModel aggregationModel) {
        super(itemRef, aggregationModel);
    }

    @Override
    public Object computeCellValue(ColumnDefinition column) {
        if (column instanceof DifferenceColumn) {
            ObjectTreeModel model = getCachedModel();
            return ((DifferenceColumn) column).formatDifference(model.findObject(this), getClassRef());
        } else {
            return super.computeCellValue(column);
        }
    }

    @Override
    protected void setupRenderer(BarCellRenderer renderer, CountSizeTableModel columnModel) {
        super.setupRenderer(renderer, (CountSizeTableModel) super.getColumnModel());
        BarCellRenderer.BarValues values = renderer.getValues();
        ObjectTreeModel model = (ObjectTreeModel) columnModel;
        values.setMaximum(model.getPrimaryValue(model.findObject(this)));
    }

    /**
     * getSummaryModel and getTableModel both delegate here, so they return the same summary model;
     * getColumnModel and getCachedModel return the column model.
     */
    public ObjectTreeModel getModel() {
        return (ObjectTreeModel) super.getSummaryModel();
    }

    protected ObjectTreeModel getCachedModel() {
        return (ObjectTreeModel) super.getColumnModel();
    }

    @Override
    public CountSizeTableModel getSummaryModel() {
        return getModel();
    }

    @Override
    protected SortableTableModel getColumnModel() {
        return getCachedModel();
    }

    @Override
    public SortableTableModel getTableModel() {
        return getModel();
    }
}

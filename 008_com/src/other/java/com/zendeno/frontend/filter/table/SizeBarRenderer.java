/*
 * Expandable table row whose left column shows a size bar measured and scaled by the root table
 * model, so rows under different models share the root's scale.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.table.SortableTableModel;

/**
 * Row whose left column shows a size bar scaled to the root model.
 */
public class SizeBarRenderer extends ExpandableValueRow {
    public SizeBarRenderer(Object id, SortableTableModel model) {
        super(id, model);
    }

    @Override
    public Object getOwnValue(int column) {
        if (column == MeasuredTableModel.COLUMN_LEFT) {
            BarRenderer sizeBar = getTableModel().getLeftBar();
            // Rewrites the shared left bar of this row's model on every call before returning its
            // value.
            updateBar(sizeBar, (MeasuredTableModel) getRootModel());
            return sizeBar.getBarValue();
        } else {
            return super.getOwnValue(column);
        }
    }

    public MeasuredTableModel getTableModel() {
        return (MeasuredTableModel) super.getModel();
    }

    @Override
    public SortableTableModel getModel() {
        return getTableModel();
    }

    protected void updateBar(BarRenderer sizeBar, MeasuredTableModel rootModel) {
        BarRenderer rootSizeBar = rootModel.getLeftBar();
        BarRenderer.BarValue barValue = sizeBar.getBarValue();
        // The value comes from the root model's getLeftValue applied to this row's value, and the
        // total and maximum are copied from the root's left bar, so bar lengths match the root
        // table.
        barValue.setLeftValue(rootModel.getLeftValue(getValue()));
        barValue.setShowRight(true);
        sizeBar.setTotal(rootSizeBar.getTotal());
        sizeBar.setRange(rootSizeBar.getMax(), 0);
    }
}

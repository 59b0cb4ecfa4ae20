/*
 * Table model whose two bar columns show an instance count and an instance size, swapping sides by
 * mode: in count mode the left column is the count, otherwise it is the size. isCountMode is
 * evaluated on every call, so the headers, column types, values and bar scales all follow the data
 * source and the owner's selection item at the time of the call.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.table.AbstractTablePanel;
import com.zendeno.model.view.CountNode;
import com.zendeno.model.view.SizeNode;
import com.zendeno.chart.options.SizeMetric;
import com.zendeno.chart.options.UnitFamily;

/**
 * A table model that supports both size and count display. Count mode is used when the
 * data source has no counts or when the selection item's metric is the count.
 *
 * @see MeasuredView
 * @see MeasuredTableModel
 */
public abstract class CountOrSizeTableModel extends MeasuredTableModel {
    public CountOrSizeTableModel(AbstractTablePanel owner, boolean showRight) {
        super(owner, showRight);
    }

    protected abstract long getInstanceCount(Object row);

    protected abstract long getInstanceSize(Object row);

    @Override
    protected UnitFamily getSizeRoot() {
        // The selection item's root scale always goes to the bar holding the size, as
        // MeasuredTableModel.setRows applies them: the left bar in size mode and the right bar in
        // count mode.
        return isCountMode() ? null : getSizeNode().getRoot();
    }

    @Override
    protected UnitFamily getCountRoot() {
        return isCountMode() ? getSizeNode().getRoot() : null;
    }

    @Override
    protected String getFirstColumnName() {
        return "Name";
    }

    @Override
    protected final String getLeftColumnName() {
        return isCountMode() ? getCountColumnName() : getSizeColumnName();
    }

    @Override
    protected final String getRightColumnName() {
        return isCountMode() ? getSizeColumnName() : getCountColumnName();
    }

    @Override
    protected ColumnType getLeftType() {
        return isCountMode() ? ColumnType.COUNT : ColumnType.SIZE;
    }

    @Override
    protected ColumnType getRightType() {
        return isCountMode() ? ColumnType.SIZE : ColumnType.COUNT;
    }

    protected String getCountColumnName() {
        return "Instance count";
    }

    protected String getSizeColumnName() {
        return "Size";
    }


    @Override
    protected long getLeftValue(Object rowObj) {
        return isCountMode() ? getInstanceCount(rowObj) : getInstanceSize(rowObj);
    }

    @Override
    protected long getRightValue(Object rowObj) {
        return isCountMode() ? getInstanceSize(rowObj) : getInstanceCount(rowObj);
    }

    protected boolean isCountMode() {
        // Without counts the mode is count and the selection item is not cast; otherwise the
        // selection item must be a CountNode, and its metric decides.
        if (!getOwner().getDataSource().hasCounts()) {
            return true;
        } else {
            CountNode countNode = getCountNode();
            return countNode.getMetric() == SizeMetric.COUNT;
        }
    }

    private SizeNode getSizeNode() {
        return (SizeNode) getOwner().getSelectionItem();
    }


    private CountNode getCountNode() {
        return (CountNode) getOwner().getSelectionItem();
    }
}

/*
 * Table model whose rows are ObjectNode instances: the name column shows the node name, the left
 * bar its size, and the right and extra values are always zero. Rows whose name is in the view
 * data source's filter set are dropped by the base class filtering, and findRowByName maps a name
 * back to its current row index.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.core.model.ObjectNode;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.chart.options.UnitFamily;

/**
 * Table model for rows of named objects with a size, such as packages or classes.
 *
 * @see MeasuredTableModel
 * @see PackageModel
 * @see ClassModel
 * @see MeasuredView
 * @see PackageView
 * @see ClassView
 */
public abstract class ObjectSizeTableModel extends MeasuredTableModel {
    /**
     * These widths override the base defaults for the name and left columns; the right column
     * keeps the base width.
     */
    private final static int LEFT_WIDTH = 400;
    private final static int RIGHT_WIDTH2 = 200;

    private MeasuredView<?> view;
    private ColumnType leftType;
    private ColumnType rightType;

    public ObjectSizeTableModel(MeasuredView<?> view, ColumnType leftType, ColumnType rightType) {
        super(view, false);
        this.view = view;
        this.leftType = leftType;
        this.rightType = rightType;
    }

    @Override
    protected UnitFamily getSizeRoot() {
        // No unit scale for either bar; the base class passes these nulls to the bar renderers in
        // setRows.
        return null;
    }

    @Override
    protected UnitFamily getCountRoot() {
        return null;
    }

    public String getNameAt(int row) {
        ObjectNode selectableNode = (ObjectNode) getRow(row);
        return selectableNode.getName();
    }

    /**
     * Returns the row from the name, i.e. finds the inverse function of getNameAt().
     * If no such row can be found, -1 is returned.
     */
    public int findRowByName(String name) {
        // Linear scan that returns the first row whose name equals the argument; a null argument
        // never matches a non-null row name.
        int count = getRowCount();
        for (int i = 0; i < count; i++) {
            if (getNameAt(i).equals(name))
                return i;
        }
        return -1;
    }

    @Override
    protected ColumnType getLeftType() {
        return leftType;
    }

    @Override
    protected ColumnType getRightType() {
        return rightType;
    }

    @Override
    protected boolean isFiltered(Object row) {
        // The rows whose name is in the filter set are the ones removed, so the set lists excluded
        // names.
        return view.getDataSource().getFilterSet().contains(getRowName(row));
    }

    @Override
    protected String getRowName(Object rowObj) {
        return ((ObjectNode) rowObj).getName();
    }

    @Override
    protected long getLeftValue(Object rowObj) {
        return ((ObjectNode) rowObj).getSize();
    }

    @Override
    protected long getRightValue(Object rowObj) {
        return 0;
    }

    @Override
    protected long getExtraValue(Object rowObj) {
        return 0;
    }

    @Override
    protected int getColumnWidth(int column) {
        switch (column) {
            case COLUMN_NAME:
                return LEFT_WIDTH;
            case COLUMN_LEFT:
                return RIGHT_WIDTH2;
        }
        return super.getColumnWidth(column);
    }

    @Override
    protected String getLeftColumnName() {
        return leftType.toString();
    }

    @Override
    protected String getRightColumnName() {
        return "Size";
    }
}

/*
 * Object size table model for the package view whose only change is the "Package" heading on the
 * name column.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.cardviews.ColumnType;

/**
 * @see PackageView
 */
public class PackageModel extends ObjectSizeTableModel {
    public PackageModel(PackageView view, ColumnType leftType, ColumnType rightType) {
        super(view, leftType, rightType);
    }

    @Override
    protected String getFirstColumnName() {
        return "Package";
    }
}

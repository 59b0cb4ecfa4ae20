/*
 * Keeps rows whose Boolean column value equals a fixed expected value. Column equivalence comes
 * from ColumnFilter, and the labels come from the column's title and display text.
 */
package com.zendeno.frontend.filter;

import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;

public class BooleanFilter<T> extends AbstractFilter<T> implements ColumnFilter<T> {

    private boolean expected;
    private ColumnBase<T> column;

    public BooleanFilter(ColumnBase<T> column, boolean expected) {
        super(null);
        this.column = column;
        this.expected = expected;
    }

    @Override
    public boolean test(T o) {
        // The column value is cast to Boolean, so a non-Boolean value throws ClassCastException.
        return matchesValue((Boolean) column.getValue(o));
    }

    protected boolean matchesValue(Boolean b) {
        // A missing value never matches, whether true or false is expected.
        if (b == null) {
            return false;
        }
        return (b == expected);
    }

    @Override
    public boolean isEquivalent(Filter<T> existingFilter) {

        return ColumnFilter.super.isEquivalent(existingFilter);
    }

    @Override
    public String columnTitle() {
        return column.getTitle();
    }

    @Override
    public String valueText() {
        return String.valueOf(expected);
    }

    @Override
    public String expressionText() {
        // The display text is requested with a null row, so it describes the column rather than a
        // particular row.
        return column.getDisplayText((ExpandableRow2) null);
    }

    @Override
    public ColumnBase<T> getColumn() {

        return column;
    }

}

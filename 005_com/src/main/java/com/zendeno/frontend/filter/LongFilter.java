/*
 * Keeps rows whose Long column value matches a LongRange. It rejects missing values and the two
 * Long extremes before the range is asked. Equivalence and labels come from the column.
 */
package com.zendeno.frontend.filter;

import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;

public class LongFilter<T> extends AbstractFilter<T> implements ColumnFilter<T> {

    private LongRange range;
    private ColumnBase<T> column;

    public LongFilter(ColumnBase<T> column, LongRange range) {
        super(null);
        this.column = column;
        this.range = range;
    }

    @Override
    public boolean test(T o) {
        // The number is cast to Long, so an Integer or Double value throws ClassCastException.
        Long value = (Long) column.getNumberValue(o);
        if (value == null) {
            return false;
        }
        return matches(value.longValue());
    }

    protected boolean matches(long value) {
        // Long.MIN_VALUE and Long.MAX_VALUE are rejected before the range is checked.
        if (value == Long.MAX_VALUE || value == Long.MIN_VALUE) {
            return false;
        }
        return range.matches(value);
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
        // Uses the range's own description, so a ScaledLongRange adds its unit suffix.
        return range.describe();
    }

    @Override
    public String expressionText() {
        return column.getDisplayText((ExpandableRow2) null);
    }

    @Override
    public ColumnBase<T> getColumn() {
        return column;
    }

}

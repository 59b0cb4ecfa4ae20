/*
 * Keeps rows whose Double column value falls in a DoubleRange. It rejects missing values and two
 * special double values before the range is asked. Equivalence and labels come from the column.
 */
package com.zendeno.frontend.filter;

import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;

public class DoubleFilter<T> extends AbstractFilter<T> implements ColumnFilter<T> {

    private DoubleRange range;
    private ColumnBase<T> column;

    public DoubleFilter(ColumnBase<T> column, DoubleRange range) {
        super(null);
        this.column = column;
        this.range = range;
    }

    @Override
    public boolean test(T o) {
        // The number is cast to Double, so another Number subtype throws ClassCastException.
        Double value = (Double) column.getNumberValue(o);
        if (value == null) {
            return false;
        }
        return matches(value.doubleValue());
    }

    protected boolean matches(double value) {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one. Both it and
        // Double.MAX_VALUE are rejected before the range is checked.
        if (value == Double.MAX_VALUE || value == Double.MIN_VALUE) {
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
        // The range text is used as is, so a PercentRange adds its " %" suffix here.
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

/*
 * Keeps items whose numeric display value in one column falls in a DoubleRange. Floats and other
 * numbers are checked separately, so that each type's extreme values can be excluded. Label,
 * description and equivalence come from the column and the range.
 */
package com.zendeno.frontend.filter.model;

import com.zendeno.frontend.result.table.Column;

public class DoubleFilter<T> extends AbstractFilter<T> implements FilterCondition<T> {

    private DoubleRange range;
    private Column<T> source;

    public DoubleFilter(Column<T> column, DoubleRange range) {
        super(null);
        this.source = column;
        this.range = range;
    }

    @Override
    public boolean matches(T t) {
        Object value = source.getDisplayValue(t);
        // Float is tested before Number because every Float is also a Number; the Number case
        // converts integers, longs and other numbers to double. Null or non-numeric values never
        // match.
        return switch (value) {
            case Float floatValue -> {
                float f = floatValue;
                yield matchesFloat(f);
            }
            case Number numberValue -> {
                double d = numberValue.doubleValue();
                yield matchesDouble(d);
            }
            case null, default -> false;
        };
    }

    protected boolean matchesFloat(float value) {
        // Float.MAX_VALUE and Float.MIN_VALUE, the smallest positive float, are excluded; the
        // float is widened to double for the range check.
        if (value == Float.MAX_VALUE || value == Float.MIN_VALUE) {
            return false;
        }
        return range.matches(value);
    }

    protected boolean matchesDouble(double value) {
        // Same exclusion using the double extremes; Double.MIN_VALUE is the smallest positive
        // double, not the most negative one.
        if (value == Double.MAX_VALUE || value == Double.MIN_VALUE) {
            return false;
        }
        return range.matches(value);
    }

    @Override
    public boolean isEquivalent(Filter<T> k) {
        // Equivalence looks only at the filter class and column, not at the range.
        return FilterCondition.super.isEquivalent(k);
    }

    @Override
    public String getLabel() {
        return source.getKey();
    }

    @Override
    public String getDescription() {
        return range.describe();
    }

    @Override
    public String getColumnKey() {
        return source.getRowTooltip(null);
    }

    @Override
    public Column<T> getSourceFilter() {
        return source;
    }

}

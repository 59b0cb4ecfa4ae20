/*
 * Keeps items whose Boolean value in one column equals the expected flag, and describes itself by
 * the column key and that flag.
 */
package com.zendeno.frontend.filter.model;

import com.zendeno.frontend.result.table.Column;

public class BooleanFilter<T> extends AbstractFilter<T> implements FilterCondition<T> {

    private boolean expected;
    private Column<T> source;

    public BooleanFilter(Column<T> column, boolean expected) {
        // No change callback, so fireChange does nothing.
        super(null);
        this.source = column;
        this.expected = expected;
    }

    @Override
    public boolean matches(T t) {
        // The column value must be a Boolean or null; any other type throws ClassCastException.
        Boolean value = (Boolean) source.getValue(t);
        return matchesValue(value);
    }

    protected boolean matchesValue(Boolean value) {
        // Missing values never match, whichever flag is expected.
        if (value == null) {
            return false;
        }
        return value == expected;
    }

    @Override
    public boolean isEquivalent(Filter<T> k) {
        // Equivalent to another BooleanFilter only when both use columns of the same class and
        // key.
        return FilterCondition.super.isEquivalent(k);
    }

    @Override
    public String getLabel() {
        return source.getKey();
    }

    @Override
    public String getDescription() {
        return String.valueOf(expected);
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

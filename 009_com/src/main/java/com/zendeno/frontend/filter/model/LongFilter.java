/*
 * Keeps items whose numeric display value in one column falls in a LongRange, treating the extreme
 * values of int and long as absent rather than as matches.
 */
package com.zendeno.frontend.filter.model;

import com.zendeno.frontend.result.table.Column;

public class LongFilter<T> extends AbstractFilter<T> implements FilterCondition<T> {

    private LongRange range;
    private Column<T> source;

    public LongFilter(Column<T> column, LongRange range) {
        super(null);
        this.source = column;
        this.range = range;
    }

    @Override
    public boolean matches(T t) {
        Object value = source.getDisplayValue(t);
        // Integer comes first so its own MIN and MAX values can be rejected; other numbers go
        // through longValue, which truncates a Double such as 2.9 to 2 before the range test. Null
        // or non-numeric values never match.
        return switch (value) {
            case Integer intValue -> {
                int i = intValue;
                yield matchesInt(i);
            }
            case Number numberValue -> {
                long l = numberValue.longValue();
                yield matchesLong(l);
            }
            case null, default -> false;
        };
    }

    protected boolean matchesLong(long value) {
        // Sentinel extremes never match, even for a range that would include them.
        if (value == Long.MAX_VALUE || value == Long.MIN_VALUE) {
            return false;
        }
        return range.matches(value);
    }

    protected boolean matchesInt(int value) {
        // Integer.MAX_VALUE is rejected here although it would pass as an ordinary long.
        if (value == Integer.MAX_VALUE || value == Integer.MIN_VALUE) {
            return false;
        }
        return range.matches(value);
    }

    @Override
    public boolean isEquivalent(Filter<T> k) {
        // Equivalence ignores the range and compares only filter class and column.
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

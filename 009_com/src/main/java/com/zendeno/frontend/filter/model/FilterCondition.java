package com.zendeno.frontend.filter.model;

import com.zendeno.frontend.result.table.Column;

/**
 * Shared equivalence rule for filters bound to one column: two filters are equivalent when they
 * are the same concrete class and their columns are of the same class with equal keys; the
 * filter's value or text is not compared.
 */
public interface FilterCondition<T> {

    Column<T> getSourceFilter();

    default boolean isEquivalent(Filter<T> s) {
        if (!(s instanceof FilterCondition that) || s.getClass() != this.getClass()) {
            return false;
        }
        Column<T> thisColumn = this.getSourceFilter();
        Column<T> thatColumn = that.getSourceFilter();
        return thatColumn.getClass() == thisColumn.getClass() && thatColumn.getKey().equals(thisColumn.getKey());
    }

}

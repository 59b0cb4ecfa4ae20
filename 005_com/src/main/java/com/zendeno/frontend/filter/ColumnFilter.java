/*
 * Lets a filter name the column it tests, and gives a default equivalence check. Two filters are
 * equivalent when they are the same concrete class and their columns have the same class and
 * title.
 */
package com.zendeno.frontend.filter;

import com.zendeno.frontend.d.b.grid.ColumnBase;

public interface ColumnFilter<T> {

    public ColumnBase<T> getColumn();

    default boolean isEquivalent(Filter<T> existingFilter) {
        // The exact class must match, so a LongFilter and a DoubleFilter on the same column are
        // never equivalent.
        if (!(existingFilter instanceof ColumnFilter && existingFilter.getClass() == getClass())) {
            return false;
        }

        @SuppressWarnings("unchecked")
        ColumnFilter<T> other = (ColumnFilter<T>) existingFilter;

        ColumnBase<T> otherColumn = other.getColumn();
        ColumnBase<T> myColumn = getColumn();

        // Columns are compared by class and title only, not by identity. Column titles must be
        // non-null here.
        if (otherColumn.getClass() != myColumn.getClass() || !otherColumn.getTitle().equals(myColumn.getTitle())) {
            return false;
        }

        return true;
    }
}

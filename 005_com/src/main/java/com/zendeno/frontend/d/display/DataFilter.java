/*
 * Adds a view filter criterion to the framework's filter options. The criterion takes part in
 * equals and hashCode, so two filters are equal only when the inherited options and the criterion
 * both match. setCriterion returns this so that calls can be chained.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.listener.FilterOptions;

public class DataFilter extends FilterOptions {

    /** The filter type. */
    private ViewFilterType criterion;

    public DataFilter setCriterion(ViewFilterType criterion) {
        this.criterion = criterion;
        return this;
    }

    public ViewFilterType getCriterion() {
        return criterion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        DataFilter that = (DataFilter) o;

        // The criterion is compared by reference, so two null criteria count as equal.
        if (criterion != that.criterion) {
            return false;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null criterion contributes 0, which keeps the hash consistent with equals.
        result = 31 * result + (criterion != null ? criterion.hashCode() : 0);
        return result;
    }
}

/*
 * Extends MatchOptions with a target view filter type that takes part in equality and hashing.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.util.MatchOptions;

public class ScopedFilter extends MatchOptions {
    private ViewFilterType target;

    /**
     * Returns this so calls can be chained.
     */
    public ScopedFilter setTarget(ViewFilterType target) {
        this.target = target;
        return this;
    }

    public ViewFilterType getTarget() {
        return target;
    }

    /**
     * Targets are compared by reference, and an object of any other class, subclasses included, is
     * never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        ScopedFilter that = (ScopedFilter) o;

        if (target != that.target) return false;

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (target != null ? target.hashCode() : 0);
    }
}

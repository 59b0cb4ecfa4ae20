/*
 * Wraps an aggregation level as a key. Two keys are equal only when they hold the very same level
 * reference, and a key hashes as its level does.
 */
package com.zendeno.frontend.tree.hidden;

import com.zendeno.core.calltree.request.AggregationLevel;

public class ObjectRefKey {
    private AggregationLevel target;

    public ObjectRefKey(AggregationLevel target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectRefKey that = (ObjectRefKey)o;

        if (target != that.target) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }
}

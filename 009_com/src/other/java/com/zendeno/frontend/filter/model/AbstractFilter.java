/*
 * Base filter holding an optional change callback and copying itself through Object.clone. That
 * copies fields shallowly, so a copy shares the callback and any referenced objects with its
 * source.
 */
package com.zendeno.frontend.filter.model;

public abstract class AbstractFilter<T> implements Filter<T>, Cloneable {

    private final Runnable onChange;

    public AbstractFilter(Runnable runnable) {
        onChange = runnable;
    }

    @Override
    public void fireChange() {
        if (onChange != null) {
            onChange.run();
        }
    }

    @SuppressWarnings("unchecked")
    public AbstractFilter<T> copy() {
        try {
            // Calls Object.clone directly; clone and duplicate below route through copy, so
            // overriding copy changes all three.
            return (AbstractFilter<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public Filter duplicate() {
        return copy();
    }

}

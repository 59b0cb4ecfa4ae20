/*
 * Base for row filters that holds an optional callback and makes shallow field copies through
 * Object.clone. Both copy and clone go through duplicate, so a subclass that overrides duplicate
 * changes how every copy of it is made.
 */
package com.zendeno.frontend.filter;

public abstract class AbstractFilter<T> implements Filter<T>, Cloneable {

    private final Runnable callback;

    public AbstractFilter(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void runCallback() {
        // A null callback is allowed, and filters built with super(null) do nothing here.
        if (callback != null) {
            callback.run();
        }
    }

    public AbstractFilter<T> duplicate() {
        try {
            return (AbstractFilter<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable, so it is
            // rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    @Override
    public Filter<T> copy() {
        return duplicate();
    }

}

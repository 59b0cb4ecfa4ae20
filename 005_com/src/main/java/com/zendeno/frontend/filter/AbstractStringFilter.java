/*
 * Pattern filter whose subclasses supply a single text per row. test matches that text with the
 * inherited matchesText, which also handles exclude mode.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.FilterOptions;

public abstract class AbstractStringFilter<T> extends AbstractPatternFilter<T> {

    public AbstractStringFilter(String text, FilterOptions options) {
        super(text, options);
    }

    protected abstract String extractText(T e);

    @Override
    public boolean test(T o1) {
        return matchesText(extractText(o1));
    }
}

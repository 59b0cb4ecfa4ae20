/*
 * Text filter that turns each item into a string through format and matches that string with the
 * inherited pattern logic.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.SearchOptions;

public abstract class AbstractStringFilter<T> extends AbstractTextFilter<T> {

    public AbstractStringFilter(String text, SearchOptions searchOptions) {
        super(text, searchOptions);
    }

    protected abstract String format(T t);

    @Override
    public boolean matches(T t) {
        String s = format(t);
        return matchesText(s);
    }

}

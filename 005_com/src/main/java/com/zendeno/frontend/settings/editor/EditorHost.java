/*
 * Receives filters from editors: setValue takes a pattern filter, addValue takes any filter, and
 * createValue builds one from text when an editor has no column context.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.filter.Filter;

public interface EditorHost<T> {
    void setValue(AbstractPatternFilter<T> value);

    void addValue(Filter<T> value);

    Filter<T> createValue(String text, FilterOptions options);
}

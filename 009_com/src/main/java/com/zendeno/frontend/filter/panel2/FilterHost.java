/*
 * Callback that editors use to hand filters on: finished column filters go to addFilter, and text
 * filters are built with createFilter and then installed with applyFilter.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.TextFilterOptions;
import com.zendeno.frontend.filter.model.AbstractTextFilter;
import com.zendeno.frontend.filter.model.PhaseFilter;

public interface FilterHost<T>
{
    void addFilter(PhaseFilter<T> filter);

    AbstractTextFilter<T> createFilter(String filterValue, TextFilterOptions builder);

    void applyFilter(AbstractTextFilter<T> filter);
}

package com.zendeno.frontend.view.tree;

import com.zendeno.frontend.view.filter.TraceFilter;

/**
 * A row that can create a filter for its traces.
 */
public interface ElementRow{
    /**
     * Creates a {@link TraceFilter trace filter} corresponding to the row. The filter matches all traces which are in
     * this row.
     *
     * @return trace filter
     */
    TraceFilter createFilter();
}

package com.zendeno.filter;

/**
 * Model for a filter file <code>&lt;filters&gt;</code>.
 */

public class FilterList extends FilterContainer {
    /**
     * Adds only the tag name for a filters file; all behaviour comes from FilterContainer.
     */
    public static final String FILTERS_TAG = "filters";
}

package com.zendeno.filter;

/**
 * An unnamed list of filters.
 */
public class FilterRootConfig extends FilterListConfig {

	public static final String FILTERS_TAG = "filters";

}

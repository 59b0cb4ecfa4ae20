/*
 * Defines a filter choice that says whether zero or positive rows show.
 */
package com.zendeno.frontend.timing;

import com.zendeno.frontend.filter.FilterItem;

public interface VisibilityFilter extends FilterItem {
	boolean acceptsZero();
	boolean acceptsPositive();
}

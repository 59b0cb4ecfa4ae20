/*
 * Rows that can produce a filter for hiding the element they stand for.
 */
package com.zendeno.frontend.tree.row;

import com.zendeno.frontend.tree.filter.HiddenElementFilter;

public interface HiddenElementRow {

	HiddenElementFilter createFilter();
	
}

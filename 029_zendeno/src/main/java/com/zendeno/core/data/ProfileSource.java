/*
 * Combines data, descriptor and class lookups with access to a root filter level.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.ClassFilterLevel;

public interface ProfileSource extends DataProvider, DescLookup, ClassLookup {
	ClassFilterLevel getRootNode();
}

/*
 * Gives a view's count abbreviation and its thread status filter as a call tree scope.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.calltree.request.CallTreeScope;

public interface ThreadStatusSource {
    public String getAbbreviation();

    public CallTreeScope getStatusFilter();
}

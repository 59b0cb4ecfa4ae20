/*
 * Exposes a view's count-column abbreviation and its selected thread status.
 */
package com.zendeno.frontend.callstack.nodes;

import com.zendeno.core.calltree.request.CallTreeScope;

public interface ViewStatusProvider
{
	public String getAbbreviation();

	public CallTreeScope getThreadStatus();
}

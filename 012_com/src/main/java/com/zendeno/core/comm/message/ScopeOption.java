/*
 * Common contract for options looked up by a string key, as fromKey does in AggregationSettings
 * and ThreadStatus2.
 */
package com.zendeno.core.comm.message;

public interface ScopeOption {
	public String getKey();
}

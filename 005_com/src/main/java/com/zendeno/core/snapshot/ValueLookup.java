/*
 * Looks up values by string key, either as a list or as one string in a context.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.base.access.ValueContext;

import java.util.List;

public interface ValueLookup
{
	public List<Object> lookupValues(String key);

	public String lookupValue(String key, ValueContext context);
}

/*
 * Gives each thread its own weak-keyed map from scanner to scan label, so HBaseProbe can tell a
 * scanner's first call from later fetches.
 */
package com.zendeno.agent.probe.hooks;

import java.util.Map;
import java.util.WeakHashMap;

class RowCacheThreadLocal extends ThreadLocal
{
	final HBaseProbe probe;



	RowCacheThreadLocal(HBaseProbe probe)
	{
		this.probe = probe;
	}



	protected Map createCache()
	{
		return new WeakHashMap();
	}



	@Override
	protected Object initialValue()
	{
		return createCache();
	}
}

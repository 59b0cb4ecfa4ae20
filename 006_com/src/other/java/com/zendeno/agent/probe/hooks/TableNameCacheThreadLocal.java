/*
 * Gives each thread its own weak-keyed map from table object to decoded name, so HBaseProbe
 * resolves each table's name only once per thread.
 */
package com.zendeno.agent.probe.hooks;

import java.util.Map;
import java.util.WeakHashMap;

class TableNameCacheThreadLocal extends ThreadLocal
{
	final HBaseProbe probe;



	TableNameCacheThreadLocal(HBaseProbe probe)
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

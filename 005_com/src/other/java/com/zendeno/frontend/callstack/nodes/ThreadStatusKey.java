/*
 * Hidden-node key that adds a thread status to the aggregation-level key, so two keys differ when
 * either value differs.
 */
package com.zendeno.frontend.callstack.nodes;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.sections.cpu.calltree.hiddennodes.HiddenNodeKey;

public class ThreadStatusKey extends HiddenNodeKey
{
	private CallTreeScope threadStatus;

	public ThreadStatusKey(AggregationLevel aggregationLevel, CallTreeScope threadStatus)
	{
		super(aggregationLevel);
		this.threadStatus = threadStatus;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
		{
			return false;
		}
		ThreadStatusKey key = (ThreadStatusKey) obj;
		if (threadStatus != key.threadStatus)
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Combines the parent hash with the status by multiplying by 31; a null status throws
		// NullPointerException here.
		return super.hashCode() * 31 + threadStatus.hashCode();
	}
}

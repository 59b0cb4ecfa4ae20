/*
 * Wraps an allocation call tree and marks it cacheable. The tree root is kept by the timed-data
 * base class and read back through getDescriptor.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode2;

public class AllocationSetData extends AbstractTimedData
{
	public AllocationSetData(ClientBase clientBase)
	{
		super(clientBase);
	}

	public AllocationSetData(ClientBase clientBase, CallTreeNode2 rootNode)
	{
		super(clientBase, rootNode);
	}

	/**
	 * Returns the root passed to the two-argument constructor, or whatever the base class holds
	 * when the one-argument constructor was used.
	 */
	public CallTreeNode2 getAllocationRoot()
	{
		return getDescriptor();
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}
}

/*
 * Pairs a list of RemovedNode items with a ProfileFilters object. The no-argument constructor
 * gives an empty list with default filters, so isEmpty is then true.
 */
package com.zendeno.frontend.noderemoval;

import com.zendeno.core.calltree.request.ProfileFilters;

import java.util.Collections;
import java.util.List;

public class RemovalPlan
{
	private List<RemovedNode> items;
	private ProfileFilters options;
	
	public RemovalPlan()
	{
		this(Collections.<RemovedNode>emptyList(), new ProfileFilters());
	}
	
	public RemovalPlan(List<RemovedNode> items, ProfileFilters options)
	{
		this.items = items;
		this.options = options;
	}
	
	public List<RemovedNode> getItems()
	{
		return items;
	}

	public ProfileFilters getOptions()
	{
		return options;
	}
	
	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	/**
	 * Equality and the hash code look only at the items, so two plans that differ only in their
	 * filters compare equal.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass())
			return false;

		RemovalPlan that = (RemovalPlan) object;

		if (!items.equals(that.items))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return items.hashCode();
	}
}

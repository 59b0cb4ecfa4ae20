/*
 * Describes an allocation tree query capped by a limit, with an optional view filter. It is sent
 * by writing the shared request fields, then the limit, then the filter.
 */
package com.zendeno.core.alloctree;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.List;

public class LimitedAllocTreeRequest extends AbstractAllocTreeRequest<LimitedAllocTreeRequest>
{
	/**
	 * Separate from the superclass field of the same name. The constructor's value goes to the
	 * superclass, while this field starts false, changes only through setSampled, and alone feeds
	 * isSampled.
	 */
	private boolean sampled;
	private int limit;
	private ViewFilter filter;

	public LimitedAllocTreeRequest(boolean sampled, AggregationLevel context, LivenessMode options, CallTreeNode2 root, List<CallTreeNode2> nodes,
			ClassFilter extraFilter, int limit, List<ObjectLocation> columns)
	{
		super(sampled, context, options, root, nodes, extraFilter, columns);
		this.limit = limit;
	}

	public LimitedAllocTreeRequest(boolean sampled, AggregationLevel context, LivenessMode options, CallTreeNode2 root, List<CallTreeNode2> nodes,
			ClassFilter extraFilter, boolean defaultLimit, List<ObjectLocation> columns)
	{
		// Turns the boolean into a concrete limit: true gives 10000 and false gives 0.
		this(sampled, context, options, root, nodes, extraFilter, defaultLimit ? 10000 : 0, columns);
	}

	public LimitedAllocTreeRequest setSampled(boolean sampled)
	{
		this.sampled = sampled;
		return this;
	}

	@Override
	protected boolean isSampled()
	{
		return sampled;
	}

	@Override
	public void writeTo(DataCursor out, int version) throws IOException
	{
		super.writeTo(out, version);
		out.writeInt(limit);
		// A presence boolean comes before the filter, so a null filter is sent as a single false.
		if (filter == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			ViewFilter.writeNullable(filter, out);
		}
	}

	public LimitedAllocTreeRequest setFilter(ViewFilter filter)
	{
		this.filter = filter;
		return this;
	}

	public ViewFilter getFilter()
	{
		return filter;
	}

	public boolean isDefaultLimit()
	{
		// Compares against the same 10000 constant, so a request built with the int constructor
		// and a limit of 10000 also reports the default.
		return limit == 10000;
	}

	public int getLimit()
	{
		return limit;
	}

}

/*
 * Describes a full, unsampled allocation tree query. On top of the shared request fields it adds a
 * row limit, live-object inclusion, caller handling, an expanded flag and a view filter. writeTo
 * writes the inherited fields first and then appends these in a fixed order.
 */
package com.zendeno.core.alloctree;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.List;

public class AllocTreeRequest extends AbstractAllocTreeRequest<AllocTreeRequest>
{
	/**
	 * Used unless setMaxRows overrides it, and written as an int after the caller flag.
	 */
	private int maxRows = 100;
	private boolean includeLive;
	private UnprofiledHandling callerMode;
	private boolean expanded;
	private ViewFilter filter;

	public AllocTreeRequest(boolean sampled, AggregationLevel context, LivenessMode options, CallTreeNode2 root, ClassFilter extraFilter,
			UnprofiledHandling callerMode, boolean expanded, List<ObjectLocation> columns)
	{
		// The node filter list is always null for this request type.
		super(sampled, context, options, root, null, extraFilter, columns);
		this.callerMode = callerMode;
		this.expanded = expanded;
	}

	public AllocTreeRequest setIncludeLive(boolean includeLive)
	{
		this.includeLive = includeLive;
		return this;
	}

	public AllocTreeRequest setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
		return this;
	}

	public AllocTreeRequest setFilter(ViewFilter filter)
	{
		this.filter = filter;
		return this;
	}

	@Override
	protected boolean isSampled()
	{
		// Always false, so the second sampling flag written by the superclass is false whatever
		// was passed to the constructor.
		return false;
	}

	@Override
	public void writeTo(DataCursor out, int version) throws IOException
	{
		super.writeTo(out, version);
		out.writeBoolean(includeLive);
		// Only ADD_TO_CALLING_CLASS writes true; any other value, including null, writes false.
		out.writeBoolean(callerMode == UnprofiledHandling.ADD_TO_CALLING_CLASS);
		out.writeInt(maxRows);
		out.writeBoolean(expanded);
		// Unlike the other request types, the filter goes straight to ViewFilter.write with no
		// presence flag before it.
		ViewFilter.write(filter, out);
	}

	public boolean isIncludeLive()
	{
		return includeLive;
	}

	public UnprofiledHandling getCallerMode()
	{
		return callerMode;
	}

	public int getMaxRows()
	{
		return maxRows;
	}

	public ViewFilter getFilter()
	{
		return filter;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

}

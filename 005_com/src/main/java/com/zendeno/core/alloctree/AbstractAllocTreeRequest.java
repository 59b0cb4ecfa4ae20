/*
 * Holds the parameters of an allocation tree query and serializes them for the agent; readFrom
 * always throws UnsupportedOperationException, so the request can only be written. The constructor
 * fixes the core fields, and the fluent setters add the optional tree mode, sort order, grouping
 * and direction. The TrackingRequest with... methods route to those same setters, so they change
 * this instance and return it rather than a copy. writeTo emits a fixed sequence that subclasses
 * extend by calling it first and appending their own fields, and each subclass supplies the second
 * sampling flag through isSampled.
 */
package com.zendeno.core.alloctree;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.AbstractRequest2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;

/**
 * The self-referential type parameter lets each setter return the concrete subclass, so a chain of
 * calls keeps access to subclass setters. The casts to T hold because each subclass names itself
 * as T.
 */
public abstract class AbstractAllocTreeRequest<T extends AbstractAllocTreeRequest<T>> implements TrackingRequest
{
	private boolean sampled;
	private CallTreeNode2 root;
	private AggregationLevel context;
	private LivenessMode options;
	private ClassFilter extraFilter;
	private List<CallTreeNode2> nodes;
	private List<ObjectLocation> columns;
	private TrackingSet sortOrder;
	private ProfileFilters groupBy;
	/**
	 * Defaults to NONE, so writeTo has a mode id to write even if setMode is never called.
	 */
	private TreeMode mode = TreeMode.NONE;
	private boolean reversed;

	public AbstractAllocTreeRequest(boolean sampled, AggregationLevel context, LivenessMode options, CallTreeNode2 root, List<CallTreeNode2> nodes,
			ClassFilter extraFilter, List<ObjectLocation> columns)
	{
		this.sampled = sampled;
		this.context = context;
		this.options = options;
		this.root = root;
		this.nodes = nodes;
		this.extraFilter = extraFilter;
		this.columns = columns;
	}

	public T setReversed(boolean reversed)
	{
		this.reversed = reversed;
		return (T)this;
	}

	@Override
	public boolean isComplete()
	{
		return false;
	}

	public T setMode(TreeMode mode)
	{
		this.mode = mode;
		return (T)this;
	}

	public TreeMode getMode2()
	{
		return mode;
	}

	public T setSortOrder(TrackingSet sortOrder)
	{
		this.sortOrder = sortOrder;
		return (T)this;
	}

	public T setGroupBy(ProfileFilters groupBy)
	{
		this.groupBy = groupBy;
		return (T)this;
	}

	@Override
	public void readFrom(AgentEvent event, int version) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeTo(DataCursor out, int version) throws IOException
	{
		// Fields are written by position with no tags, so this order is the wire format;
		// reordering or inserting a write shifts every later field for the reader. The
		// constructor's sampled value and the subclass's isSampled() result are written as two
		// separate booleans.
		out.writeInt(mode.getModeId());
		out.writeBoolean(sampled);
		out.writeBoolean(isSampled());
		out.writeBoolean(reversed);
		out.writeInt(context.getLevelId());
		out.writeInt(options.getId());
		// a missing root is written as a single zero byte
		if (root == null)
			out.writeByte(0);
		else
			root.writeTree(out, false);
		// The node list is null for AllocTreeRequest, which passes null here; the static writers
		// also receive null for any optional field that was never set.
		AbstractRequest2.writeFilterList(out, nodes, version);
		ClassFilter.writeTo(extraFilter, out, version);
		TrackingSet.writeSet(sortOrder, out);
		ProfileFilters.writeTo(groupBy, out, version);
		PayloadList.writeFilters(columns, out, version);
	}

	@Override
	public AggregationLevel getContext()
	{
		return context;
	}

	@Override
	public void setContext(AggregationLevel context)
	{
		this.context = context;
	}

	public LivenessMode getOptions()
	{
		return options;
	}

	public ClassFilter getExtraFilter()
	{
		return extraFilter;
	}

	@Override
	public List<ObjectLocation> getPath()
	{
		return columns;
	}

	/**
	 * Returns the sort order, not the tree mode; getMode2 returns the tree mode.
	 */
	@Override
	public TrackingSet getMode()
	{
		return sortOrder;
	}

	@Override
	public ProfileFilters getFilters()
	{
		return groupBy;
	}

	protected abstract boolean isSampled();

	@Override
	public void setPath(List columns)
	{
		this.columns = columns;
	}

	public CallTreeNode2 getRoot()
	{
		return root;
	}

	@Override
	public TrackingRequest withFilters(ProfileFilters filters)
	{
		return setGroupBy(filters);
	}

	@Override
	public TrackingRequest withFlag(boolean flag)
	{
		return setReversed(flag);
	}

	@Override
	public TrackingRequest withMode(TrackingSet computedSet)
	{
		return setSortOrder(computedSet);
	}
}

/*
 * Describes a request for one of three allocation views: a tree, hotspots, or a single method's
 * description. Static factories choose the view type and fill exactly one target, which is grouped
 * column lists for tree and hotspots, a call tree node for a node request, or a method id for the
 * method view; the unused targets stay null or zero. Optional settings such as sort order,
 * grouping, filters, columns, tree mode and direction are added afterwards through setters.
 * writeTo serializes everything by position and ends with a branch on the view type and target,
 * while readFrom always throws, so the request only travels outward.
 */
package com.zendeno.core.alloctree;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.List;

public class TreeViewRequest implements ObjectReadable
{
	/**
	 * The stream carries each constant's code, not its ordinal.
	 */
	public static enum ViewType
	{
		TREE(1), HOTSPOTS(2), METHOD_DESC(3);

		private final int code;
		private ViewType(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	private boolean reverse;
	private final AggregationLevel context;
	private final LivenessMode options;
	private final CallTreeNode2 node;
	private final List<List<ObjectLocation>> groupedColumns;
	private final UnprofiledHandling callerMode;
	private final boolean expanded;
	private final ViewType viewType;
	private final long methodId;
	private TrackingSet sortOrder;
	private ViewFilter filter;
	private ProfileFilters groupBy;
	private List<ObjectLocation> columns;
	private ClassFilter extraFilter;
	/**
	 * Defaults to NONE, so writeTo has a mode id to write even if setMode is never called.
	 */
	private TreeMode mode = TreeMode.NONE;

	public static TreeViewRequest createTreeRequest(AggregationLevel context, LivenessMode options, List<List<ObjectLocation>> groupedColumns,
			boolean expanded)
	{
		// A tree request carries grouped column lists and no node, so writeTo takes the grouped
		// branch when that list is non-null.
		return new TreeViewRequest(ViewType.TREE, context, options, null, groupedColumns, 0, null, expanded);
	}

	public static TreeViewRequest createHotspotsRequest(AggregationLevel context, LivenessMode options, List<List<ObjectLocation>> groupedColumns,
			UnprofiledHandling callerMode, boolean expanded)
	{
		return new TreeViewRequest(ViewType.HOTSPOTS, context, options, null, groupedColumns, 0, callerMode, expanded);
	}

	/**
	 * Also uses the TREE view type. It differs from createTreeRequest only by passing a node and
	 * leaving groupedColumns null, which steers writeTo into the node branch.
	 */
	public static TreeViewRequest createNodeRequest(AggregationLevel context, LivenessMode options, CallTreeNode2 node, boolean expanded)
	{
		return new TreeViewRequest(ViewType.TREE, context, options, node, null, 0, null, expanded);
	}

	public static TreeViewRequest createMethodDescRequest(AggregationLevel context, LivenessMode options, long methodId, boolean expanded)
	{
		// Only this factory sets methodId; the others pass 0, which writeTo ignores because it
		// writes the id only for METHOD_DESC.
		return new TreeViewRequest(ViewType.METHOD_DESC, context, options, null, null, methodId, null, expanded);
	}

	private TreeViewRequest(ViewType viewType, AggregationLevel context, LivenessMode options, CallTreeNode2 node,
			List<List<ObjectLocation>> groupedColumns, long methodId, UnprofiledHandling callerMode, boolean expanded)
	{
		this.viewType = viewType;
		this.context = context;
		this.options = options;
		this.node = node;
		this.groupedColumns = groupedColumns;
		this.methodId = methodId;
		this.callerMode = callerMode;
		this.expanded = expanded;
	}

	/**
	 * Unlike the other setters, this one returns nothing, so it cannot be chained.
	 */
	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
	}

	public TreeViewRequest setMode(TreeMode mode)
	{
		this.mode = mode;
		return this;
	}

	public TreeViewRequest setColumns(List<ObjectLocation> columns)
	{
		this.columns = columns;
		return this;
	}

	public TreeViewRequest setSortOrder(TrackingSet sortOrder)
	{
		this.sortOrder = sortOrder;
		return this;
	}

	public TreeViewRequest setFilter(ViewFilter filter)
	{
		this.filter = filter;
		return this;
	}

	public TreeViewRequest setGroupBy(ProfileFilters groupBy)
	{
		this.groupBy = groupBy;
		return this;
	}

	public TreeViewRequest setExtraFilter(ClassFilter extraFilter)
	{
		this.extraFilter = extraFilter;
		return this;
	}

	@Override
	public void readFrom(AgentEvent event, int version) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeTo(DataCursor out, int version) throws IOException
	{
		out.writeInt(mode.getModeId());
		out.writeInt(viewType.getCode());
		out.writeBoolean(reverse);
		// Only ADD_TO_CALLING_CLASS writes true. Tree, node and method requests pass a null caller
		// mode and so always write false.
		out.writeBoolean(callerMode == UnprofiledHandling.ADD_TO_CALLING_CLASS);
		out.writeInt(context.getLevelId());
		out.writeInt(options.getId());
		out.writeBoolean(expanded);

		TrackingSet.writeSet(sortOrder, out);
		ProfileFilters.writeTo(groupBy, out, version);
		PayloadList.writeFilters(columns, out, version);
		// The presence boolean lets the reader skip the filter when none was set.
		if (filter == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			ViewFilter.writeNullable(filter, out);
		}

		// The tail depends on the target. METHOD_DESC writes only the id; otherwise a leading
		// boolean tells the reader whether grouped columns (true) or a node tree (false) follows.
		// For example, two column groups produce four booleans around the lists: the leading true,
		// one marker before each group, and the closing false.
		if (viewType == ViewType.METHOD_DESC)
			out.writeLongValue(methodId);
		else if (groupedColumns != null)
		{
			// each group is preceded by a true marker, the list ends with false
			out.writeBoolean(true);
			for (List<ObjectLocation> list : groupedColumns)
			{
				out.writeBoolean(true);
				PayloadList.writeFilters(list, out, version);
			}
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(false);
			// Reached when groupedColumns is null and the view is not METHOD_DESC, which is the
			// case createNodeRequest sets up. The tree is written with the true flag, whereas
			// AbstractAllocTreeRequest writes its root with false.
			node.writeTree(out, true);
		}
		// Written last, after the variable-length tail, so the reader must finish the tail before
		// it reaches this filter.
		ClassFilter.writeTo(extraFilter, out, version);
	}

	public AggregationLevel getContext()
	{
		return context;
	}

	public CallTreeNode2 getNode()
	{
		return node;
	}

	public List<List<ObjectLocation>> getGroupedColumns()
	{
		return groupedColumns;
	}

	public UnprofiledHandling getCallerMode()
	{
		return callerMode;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public ViewType getViewType()
	{
		return viewType;
	}

	public long getMethodId()
	{
		return methodId;
	}

	public TrackingSet getSortOrder()
	{
		return sortOrder;
	}

	public ViewFilter getFilter()
	{
		return filter;
	}

	public ProfileFilters getGroupBy()
	{
		return groupBy;
	}

	public List<ObjectLocation> getColumns()
	{
		return columns;
	}

	public ClassFilter getExtraFilter()
	{
		return extraFilter;
	}

}

/*
 * Records one removal: the tree node, its mode, a list of object locations and an optional level.
 * toString renders the entry for the removed-nodes list. It first works out which method
 * descriptor to show at the chosen level, then which aggregation level to label it with.
 */
package com.zendeno.frontend.noderemoval;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.util.List;

public class RemovedNode
{
	private final CallTreeNode node;
	private List<ObjectLocation> paths;
	private final RemovalMode mode;
	/**
	 * May be null; computeDisplayLevel and viewType then both fall back to the node's own
	 * descriptor and grouping.
	 */
	final private ThreadRef level;
	
	public RemovedNode(CallTreeNode node, List<ObjectLocation> paths, RemovalMode mode, ThreadRef level)
	{
		this.node = node;
		this.paths = paths;
		this.mode = mode;
		this.level = level;
	}

	public CallTreeNode getNode()
	{
		return node;
	}

	public List<ObjectLocation> getPaths()
	{
		return paths;
	}

	public RemovalMode getMode()
	{
		return mode;
	}
	
	public ThreadRef getLevel()
	{
		return level;
	}
	
	private MethodDescriptor2 computeDisplayLevel()
	{
		ClassInfo node2 = node.getNodeData();
		MethodDescriptor2 descriptor = node.getMethodInfo();
		AggregationLevel groupKind = node.getGroupKind();
		// JEE_SPRING groups are compared as CLASS, matching the level choices the panel offers for
		// such views.
		if (groupKind == AggregationLevel.JEE_SPRING)
			groupKind = AggregationLevel.CLASS;
		// No lookup is needed when there is no level, when the level is METHOD, when it already
		// equals the node's grouping, or when class data is missing.
		if (level == null || level == ThreadRef.METHOD || groupKind == level.getAggregationLevel() || node2 == null)
			return descriptor;
		MethodDescriptor2 result = resolveLevel(node2, descriptor, groupKind);
		// A failed lookup falls back to the node's own descriptor.
		if (result == null)
			result = descriptor;
		return result;
	}

	private MethodDescriptor2 resolveLevel(ClassInfo classInfo, MethodDescriptor2 descriptor, AggregationLevel groupKind)
	{
		// From a method-grouped node, CLASS and PACKAGE each look up a descriptor by an id read
		// from the node's class info. From a class-grouped node only PACKAGE resolves, through the
		// class registered under the descriptor's class id. Every other combination keeps the
		// descriptor.
		if (groupKind == AggregationLevel.METHOD)
		{
			switch (level)
			{
				case CLASS:
					return levelForId(classInfo.getInstanceSize());
				case PACKAGE:
					return levelForId(classInfo.getStaticSize());
			}
		}
		else if (groupKind == AggregationLevel.CLASS)
		{
			if (level == ThreadRef.PACKAGE && descriptor != null)
			{
				ClassInfo realClass = node.getTreeContext().getClassRegistry().findClassById(descriptor.getClassId());
				if (realClass != null)
					return levelForId(realClass.getStaticSize());
			}
		}
		return descriptor;
	}
	
	private MethodDescriptor2 levelForId(long id)
	{
		return ((FrontendContext) node.getTreeContext().getFrontend()).getRegistry().findMethodById(id);
	}
	
	/**
	 * Uses the level's aggregation level when one is set, otherwise the node's own grouping.
	 */
	private AggregationLevel viewType()
	{
		if (level == null)
			return node.getGroupKind();
		else
			return level.getAggregationLevel();
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		if (node != null)
			node.appendLabel(result, true, computeDisplayLevel(), viewType());
		else
			result.append("null");
		return result.toString();
	}
}

/*
 * Holds a call subtree read from the agent, with its depth, a path of object locations into the
 * tree, a flag and a start time. readFrom reads the base data, then these fields in order. It then
 * normalizes every node's times by a factor read from the stream and checks the path against the
 * tree, dropping a path that does not resolve.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SubtreeData extends AbstractTimedData
{
	private long startTime2;
	private boolean flagB;
	private int depth;
	private List<ObjectLocation> nodes;

	public SubtreeData(ClientBase clientBase)
	{
		super(clientBase);
	}

	public SubtreeData(ClientBase clientBase, CallTreeNode2 rootNode)
	{
		super(clientBase, rootNode);
	}

	public CallTreeNode2 getRootNode()
	{
		return getDescriptor();
	}

	public long getStartTime()
	{
		return startTime2;
	}

	public boolean isFlagB()
	{
		return flagB;
	}

	@Override
	public void readFrom(AgentEvent event, int version) throws IOException
	{
		super.readFrom(event, version);
		depth = event.readInt();
		nodes = readNodes(event, version);
		flagB = event.readBoolean();
		startTime2 = event.readLong();
		// The factor is always read, even when normalization is skipped, so that the stream stays
		// aligned.
		final int factor = event.readInt();
		// Every node is visited because the visitor always returns true. Nothing is normalized
		// when the root is null or normalization is disabled globally.
		if (!ClientBase.DISABLE_NORMALIZATION && getRootNode() != null)
			getRootNode().accept(new TreeVisitor()
			{
				public boolean visit(CallTreeNode2 node)
				{
					node.normalizeTimes(factor);
					return true;
				}

				@Override
				public boolean preVisit(Object o)
				{
					return visit((CallTreeNode2) o);
				}
			});
		// drop the node path if it cannot be resolved in the tree
		if (nodes != null)
		{
			// Each path element picks a child of the previous node. If any step finds no child,
			// node becomes null and the whole path is discarded.
			CallTreeNode2 node = getRootNode();
			for (int i = 0; i < nodes.size() && node != null; i++)
				node = node.findChildByKey(nodes.get(i));
			if (node == null)
				nodes = null;
		}
	}

	public List<ObjectLocation> getNodes()
	{
		return nodes;
	}

	/**
	 * Subtracts the offset from every payload entry of every node. The root must not be null.
	 */
	public void shiftVmStartTime(final long offset)
	{
		getRootNode().accept(new TreeVisitor()
		{
			public boolean visit(CallTreeNode2 node)
			{
				for (PayloadEntry entry : node.getEntries())
					entry.substractVmStartTime(offset);
				return true;
			}

			@Override
			public boolean preVisit(Object o)
			{
				return visit((CallTreeNode2) o);
			}
		});
	}

	/**
	 * A count of zero or less yields null, not an empty list. Each location reads its own data in
	 * sequence.
	 */
	public static List<ObjectLocation> readNodes(AgentEvent event, int version) throws IOException
	{
		List<ObjectLocation> nodes = null;
		int count = event.readInt();
		if (count > 0)
		{
			nodes = new ArrayList<>(count);
			for (int i = 0; i < count; i++)
			{
				ObjectLocation objectLocation = new ObjectLocation();
				objectLocation.read(event, version);
				nodes.add(objectLocation);
			}
		}
		return nodes;
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}

	public int getDepth()
	{
		return depth;
	}
}

package com.zendeno.core.e.aggregate;

import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.frame.StackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AggregateMerger
{
	
	/**
	 * Whether merged transitive incoming references are enabled.
	 */
	public static final boolean mergeTransitiveIncoming = Boolean.parseBoolean(System.getProperty("zendeno.mergedTransitiveIncoming", "true"));

	/**
	 * If merging is enabled and the node is of type {@link ReferenceType#AGGREGATED_INSTANCE},
	 * the key of the node is returned, otherwise 0.
	 */
	public static long getTransitiveIncomingSize(Node item)
	{
		if (mergeTransitiveIncoming && item.getType() == ReferenceType.AGGREGATED_INSTANCE)
		{
			return item.getStartTime();
		}
		return 0L;
	}

	public interface Processor
	{

		/**
		 * Called with the merged nodes.
		 * @throws IOException when an I/O error occurs
		 */
		void process(List<Node> accumulator) throws IOException;

	}

	/**
	 * Finishes all nodes and attaches them under parent; when shared belongs to another group, it
	 * is placed between parent and the accumulated nodes.
	 */
	public static void merge(Map<StackFrame, Node> accumulators, Node parent, Node shared, Processor processor) throws IOException
	{
		for (Node child : accumulators.values()) child.finish();
		if (shared != null)
		{
			// The shared node is finished and linked before the child lists are set.
			shared.finish();
			shared.linkTo(parent);
		}

		ArrayList<Node> v = new ArrayList<>(accumulators.values());
		// A shared node marks parent as merged even if it ends up in the same group.
		if (shared != null) parent.markMerged(true);
		if (shared != null && shared.getOwnerRoot() != parent.getOwnerRoot())
		{
			parent.setChildren(Collections.singletonList(shared));
			shared.setChildren(v);
		}
		else
		{
			parent.setChildren(v);
		}
		// The processor gets the accumulated nodes, never the shared node.
		if (processor != null) processor.process(v);
	}


}

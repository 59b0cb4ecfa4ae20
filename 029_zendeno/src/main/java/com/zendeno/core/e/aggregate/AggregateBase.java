package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.model.frame.StackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Common base of the merge strategies that turn flagged references into class aggregates and GC
 * root nodes.
 */
abstract class AggregateBase<T extends IntSet> extends AbstractMergeStrategy<T>
{

	protected abstract void addInstance(ReferenceSink walker, long classId);

	protected AggregateBase(AbstractHeapAnalysis session)
	{
		super(session);
	}

	@Override
	protected boolean isTransitive() 
	{
		// Transitive merging follows the session's allowed-GC setting.
		return session.isPartialDump();
	}

	/**
	 * Adds the GC roots with pending indexes to nodes under the parent node.
	 * @param pendingReferences the indexes of the pending GC roots
	 * @param parent the parent node
	 * @param isLimit whether a limiter is used, in which case the new nodes are marked as transitive
	 * @param accumulators the accumulation map for the nodes
	 * @param walker the key that is set up for every GC root
	 * @throws IOException when an I/O error occurs
	 */
	protected void collectInstances(IntSet pendingReferences, Node parent, boolean isLimit, Map<StackFrame, Node> accumulators, ReferenceSink walker) throws IOException
	{
		if (!pendingReferences.isEmpty())
		{
			// collect the new nodes for releasing them later
			List<Node> v = new ArrayList<Node>();
			// Every node created here is reset and recorded so it can be finished and then
			// released.
			Consumer<Node> resetNode = node -> {
				this.resetNode.accept(node);
				v.add(node);
			};

			try
			{
				// scan the GC roots for the pending indexes
				session.getGcRootsFile().forEach(root -> {
					int index = (int) root.getIndex();
					// Each pending root sets up the walker by its root reference type, so roots of
					// the same type share one node.
					if (pendingReferences.contains(index))
					{
						walker.accept(root.getReferenceKind(), 0, 0, 0);
						Node node = NodeBuilder.getOrCreate(accumulators, parent, walker, resetNode);
						node.addId(index);
					}
				});

				// finish collecting the new nodes
				v.forEach(node -> {
					// New root nodes have no children.
					node.setChildren(Collections.<Node>emptyList());
					node.finish();
					if (isLimit) node.markTransitive();
				});
			}
			finally
			{
				// Nodes are released even when scanning or finishing fails.
				v.forEach(Node::release);
			}
		}
	}

	/**
	 * Returns true when the reference is neither a class flag nor a reference flag and should be
	 * aggregated normally by the caller.
	 */
	protected boolean handleReference(int origin, int index, Node p, Limiter limiter, IntSet pendingReferences, Map<StackFrame, Node> accumulators, ReferenceSink walker) throws IOException
	{
		boolean isShared = true;
		// A class-flagged reference adds all instances of the origin's class to a single
		// aggregate, but only when the origin is a class record with instances.
		if (AbstractHeapAnalysis.isClassMarker(index))
		{
			// merge all instances of the class
			isShared = false;

			HeapRecord item = session.getRecord(origin);
			if (item.getType() == HeapItemType.CLASS && item.getClassDesc() != null)
			{
				if (item.getClassDesc().getCollectionInfo() != null)
				{
					addInstance(walker, item.getClassDesc().getClassId());

					Node node = getOrCreateAggregate(accumulators, p, walker, limiter, origin);
					node.addIds(item.getClassDesc().getCollectionInfo());
				}
			}
		}

		if (AbstractHeapAnalysis.isGcRootMarker(index))
		{
			isShared = false;

			// remember the origin for the scan of the GC roots
			pendingReferences.add(origin);
		}
		return isShared;
	}

	protected Node getOrCreateAggregate(Map<StackFrame, Node> accumulators, Node p, StackFrame child, Limiter limiter, int origin)
	{
		Node accumulate = NodeBuilder.getOrCreate(accumulators, p, child, resetNode);
		// The origin is recorded as a hit only when the limiter accepts the node.
		if (limiter != null && limiter.accepts(accumulate)) accumulate.markHit(origin);
		return accumulate;
	}

}

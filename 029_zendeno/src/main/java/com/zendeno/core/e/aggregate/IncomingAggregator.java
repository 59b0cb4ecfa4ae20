/*
 * Builds merged incoming-reference trees. Starting from a node's ids, it groups referrers under
 * child nodes keyed by the referrer's class, using AGGREGATED_INSTANCE for instances and
 * AGGREGATED_CLASS for class objects, and lets AggregateBase handle class and GC-root markers
 * before AggregateMerger.merge links the children. When transitive merging applies, referrers of
 * the node's own class go into one AGGREGATED_CLASS_RECURSIVE node and are walked again through an
 * IntStack work queue. aggregateInstances later expands a merged node into concrete heap indexes
 * with two record visitors.
 */
package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.data.frame.IncomingAggregate;
import com.zendeno.core.model.frame.StackFrame;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the merged incoming references calculation.
 */
class IncomingAggregator extends AggregateBase 
{

	public IncomingAggregator(AbstractHeapAnalysis session)
	{
		super(session);
	}

	/**
	 * Computes the top-level merged incoming tree for the data set at originIndex. The MergedTree
	 * is registered as a closeable of that data set, and passing a Limiter means GC-root nodes
	 * created by collectInstances get marked transitive.
	 */
	public IncomingAggregate aggregateIncoming(int originIndex, boolean transitive) throws IOException
	{
		// reset the retained helper
		session.getCollectionTypes().reset();

		BlockStore store = BlockStore.createTemp("jmi", true);

		DataPool input = session.getDataSetAtIndex(originIndex);
		MergedTree job = new MergedTree(store, input, MergedTree.MergeType.INCOMING, true, transitive);
		input.addCloseable(job);

		aggregate(job, job.getIds(), new Limiter(), null);

		return new IncomingAggregate(job.getResult());
	}
	
	public ReferenceList findUniqueMatch(Node item) throws IOException
	{
		// The result is computed only on the first call; later calls wrap the stored result, and
		// the processor hands the freshly merged children to mergeAll.
		if (item.getResult() == null)
		{
			aggregate(item, item.getIds(), null, it -> mergeAll(it, item));
		}
		return new ReferenceList(item.getResult());
	}

	private void aggregate(Node item, IntSet input, Limiter limiter, AggregateMerger.Processor processor) throws IOException
	{
		int ratio = percentPerStep(item);

		int count = input.size();
		long n = 0;
		Map<StackFrame, Node> accumulators = new HashMap<>();
		Node shared = null;

		try
		{
			ReferenceSink walker = new ReferenceSink();
			// Nonzero only for an AGGREGATED_INSTANCE node with merging enabled; it then holds the
			// node's start time, which aggregateReferrers compares against referrer class ids.
			long instanceLimit = AggregateMerger.getTransitiveIncomingSize(item);
			// Chooses between a class record's last id and its class id when keying instances;
			// both record visitors apply the same switch.
			boolean useUniqueId = item.getTree().isUseRetainedSize();
			IntOpenHashSet pendingReferences = new IntOpenHashSet();
			try (IntStack queue = new IntStack())
			{
				IntIterator iter = input.intIterator();
				while (iter.hasNext())
				{
					// With a ratio of 100 and four input ids, the reported values are 25, 50, 75
					// and 100; an empty input never enters the loop, so count is never used as a
					// zero divisor.
					session.updateProgress(ProgressState.COLLECTING_DATA, ++n * ratio / count);

					shared = aggregateReferrers(iter.nextInt(), item, limiter, accumulators, shared, queue, pendingReferences, useUniqueId, instanceLimit, walker);
					while (!queue.isEmpty())
					{
						shared = aggregateReferrers(queue.pop(), item, limiter, accumulators, shared, queue, pendingReferences, useUniqueId, instanceLimit, walker);
					}
				}
			}

			// GC-root origins queued by handleReference are resolved only after all referrers are
			// seen, in one pass over the GC roots file.
			collectInstances(pendingReferences, item, limiter != null, accumulators, walker);
			AggregateMerger.merge(accumulators, item, shared, processor);
		}
		finally
		{
			// Runs even when the walk throws, so the shared node and every accumulated child are
			// released.
			if (shared != null) shared.release();
			accumulators.values().forEach(Node::release);
		}
	}

	/**
	 * Accumulates the referrers of one index and returns the shared node, possibly newly created,
	 * which the caller must pass into the next call.
	 */
	private Node aggregateReferrers(int index, Node p, Limiter limiter, Map<StackFrame, Node> accumulators, Node shared, IntStack queue, IntSet pendingReferences, boolean useUniqueId, long instanceLimit, ReferenceSink walker) throws IOException
	{
		if (limiter != null) limiter.beginItem();

		IntIterator iter = session.getReferrers(index, true);
		while (iter.hasNext())
		{
			int referrerIndex = iter.nextInt();
			// handleReference returns false for class and GC-root markers, which it has already
			// accumulated or queued itself.
			if (handleReference(index, referrerIndex, p, limiter, pendingReferences, accumulators, walker))
			{
				if (referrerIndex != index)
				{
					HeapRecord element = session.getRecord(referrerIndex);
					ClassRecord descriptor = element.getClassDesc();
					if (descriptor != null)
					{
						if (element.getType() != HeapItemType.CLASS)
						{
							long classId = useUniqueId ? descriptor.getLastId() : descriptor.getClassId();
							if (instanceLimit != 0 && classId == instanceLimit)
							{
								// referrers of the limit class go into the shared recursive node
								if (shared == null)
								{
									// Created lazily on the first limit-class referrer, with the
									// parent's times and depth, and seeded with the parent's ids.
									shared = new Node(p, ReferenceType.AGGREGATED_CLASS_RECURSIVE, p.getStartTime(), p.getEndTime(), p.getDepth());
									shared.setIds(p.getIds());
								}
								// The referrer is pushed only when addId returns true, so the
								// queue loop in aggregate walks its referrers; continue keeps it
								// out of the per-class children.
								if (shared.addId(referrerIndex)) queue.push(referrerIndex);
								continue;
							}
							// The one sink is overwritten for each referrer; getOrCreate copies
							// its fields into any new node, so it can serve as the lookup key.
							walker.accept(ReferenceType.AGGREGATED_INSTANCE, classId, 0, 0);
							getOrCreateAggregate(accumulators, p, walker, limiter, index).addId(referrerIndex);
						}
						else
						{
							walker.accept(ReferenceType.AGGREGATED_CLASS, descriptor.getClassId(), 0, 0);
							getOrCreateAggregate(accumulators, p, walker, limiter, index).addId(referrerIndex);
						}
					}
				}
			}
		}
		return shared;
	}

	protected IntSet createStore()
	{
		return new IntOpenHashSet();
	}

	/**
	 * Turns the ids of merged node p into heap indexes in result. InstanceCollector matches on p's
	 * start time as the target id and works in class mode when p is an AGGREGATED_CLASS node.
	 */
	protected void aggregateInstances(IntSet instances, Node p, Node shared, IntSet result) throws IOException
	{
		// Becomes the collector's pending flag, letting the first matching instance also add its
		// class dump index.
		boolean recurse = shared.getType() == ReferenceType.AGGREGATED_CLASS || shared.isShared();

		InstanceCollector mainVisitor = new InstanceCollector(session, result, recurse, p.getType() == ReferenceType.AGGREGATED_CLASS, p.getStartTime(), p.getTree().isUseRetainedSize());

		IntIterator iter = instances.intIterator();
		while (iter.hasNext()) session.scanRecord(iter.nextInt(), mainVisitor);

		// for a pending shared node, transitively collect the referrers that are instances of its class
		if (shared.isPending())
		{
			// Every result index is queued; ChildCollector adds origins from instances of the
			// shared node's class and pushes each new one until the queue is empty.
			try (IntStack queue = new IntStack())
			{
				for (IntIterator it = result.iterator(); it.hasNext();) queue.push(it.nextInt());
				ChildCollector childVisitor = new ChildCollector(queue, result, shared.getStartTime(), shared.getTree().isUseRetainedSize());
				while (!queue.isEmpty())
				{
					session.scanRecord(queue.pop(), childVisitor);
				}
			}
		}
	}

	@Override
	protected void addInstance(ReferenceSink walker, long classId)
	{
		walker.accept(ReferenceType.AGGREGATED_INSTANCE, classId, 0, 0);
	}

	@Override
	protected IntSet newAccumulator()
	{
		return createStore();
	}

	@Override
	protected void mergeBatch(IntSet instances, Node p, Node shared, IntSet result) throws IOException
	{
		aggregateInstances(instances, p, shared, result);
	}

	/**
	 * Record visitor that collects the result items for an aggregated node.
	 */
	private static class InstanceCollector extends RecordVisitor
	{

		private final IntSet result;
		private final HeapWalker walker;
		private final AbstractHeapAnalysis session;
		private final boolean instanceMode;
		private final long targetId;
		private final boolean useUniqueId;

		/**
		 * Cleared after the first matching instance, so the class dump index is added at most once
		 * per collector.
		 */
		private boolean pending;

		public InstanceCollector(AbstractHeapAnalysis session, IntSet result, boolean pending, boolean instanceMode, long targetId, boolean useUniqueId)
		{
			this.result = result;
			this.walker = new HeapWalker(session);
			this.session = session;
			this.pending = pending;
			this.instanceMode = instanceMode;
			this.targetId = targetId;
			this.useUniqueId = useUniqueId;
		}

		@Override
		public boolean acceptRecord(HeapRecord item) throws IOException
		{
			ClassRecord classDesc = item.getClassDesc();
			if (classDesc != null)
			{
				// in instance mode we need the ClassDump
				if (item.getType() == HeapItemType.CLASS)
				{
					// Class records can match only in class mode; the walker then visits the class
					// object with this visitor as callback, while the record itself is still
					// rejected.
					if (instanceMode && classDesc.getClassId() == targetId)
					{
						ClassDump classDump = session.getClassDumpMap().get(classDesc);
						if (classDump != null) walker.visitObject(classDesc, this);
					}
				}
				else
				{
					if (!instanceMode && (useUniqueId ? classDesc.getLastId() : classDesc.getClassId()) == targetId)
					{
						if (pending)
						{
							pending = false;
							ClassDump classDump = session.getClassDumpMap().get(classDesc);
							if (classDump != null) result.add((int) classDump.getIndex());
						}
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public boolean visitReference(int origin, int referenced, boolean archiveIsolated) throws IOException
		{
			if (origin != -1) result.add(origin);
			return true;
		}

		public void add(int intValue) throws IOException
		{
			result.add(intValue);
		}

	}

	/**
	 * Transitively collects the referrers of the instances of the target class.
	 */
	private static class ChildCollector extends RecordVisitor
	{

		private final IntSet output;
		private final long targetId;
		private final boolean useUniqueId;
		private final IntStack walker;

		public ChildCollector(IntStack walker, IntSet output, long targetId, boolean useUniqueId)
		{
			this.walker = walker;
			this.output = output;
			this.targetId = targetId;
			this.useUniqueId = useUniqueId;
		}

		@Override
		public boolean acceptRecord(HeapRecord item) throws IOException
		{
			ClassRecord classDesc = item.getClassDesc();
			// accept only instances of the target class
			return item.getType() != HeapItemType.CLASS && classDesc != null && (useUniqueId ? classDesc.getLastId() : classDesc.getClassId()) == targetId;
		}
		
		@Override
		public boolean visitReference(int origin, int referenced, boolean archiveIsolated) throws IOException
		{
			// IntSet.add returns true only for a value not yet present, so each origin is pushed
			// once and the transitive walk ends.
			if (output.add(origin))
			{
				walker.push(origin);
			}
			return true;
		}

	}
}

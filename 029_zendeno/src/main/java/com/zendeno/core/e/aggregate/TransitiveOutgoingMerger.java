/*
 * Builds the outgoing view for a group by scanning each id's record and sorting every object it
 * references into aggregate nodes by class. References to class objects go under AGGREGATED_CLASS,
 * and references to other instances under AGGREGATED_INSTANCE. The exception is instances whose
 * class matches rootTag: they gather in one AGGREGATED_CLASS_RECURSIVE node and are pushed onto a
 * stack to be scanned in turn, so chains through that class are followed. A shared reached set
 * means addAggregate puts each referenced id only into the first node that reaches it.
 */
package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.frame.StackFrame;
import com.zendeno.core.util.intset.HashIntSet;
import com.zendeno.core.util.intset.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

class TransitiveOutgoingMerger extends OutgoingMerger {

	/**
	 * Holds the scan state: nodesByRef maps keys to nodes, mergeRoot is created on the first
	 * instance matching rootTag, and currentGroup is the id whose record is being scanned.
	 */
	private static class TransitiveVisitor extends RecordVisitor {
		final Map<StackFrame, Node> nodesByRef = new HashMap<>();
		Node mergeRoot = null;
		
		private final HeapWalker classExpander;

		private final Node root;
		private final long rootTag;
		private final AbstractHeapAnalysis heap;
		private final IntStack pending;
		private final ReferenceSink builder = new ReferenceSink();
		private final IntSet reachedSet;
		private final Limiter visitedSet = new Limiter();
		private final boolean useRetainedSize;
		
		private int currentGroup;

		public TransitiveVisitor(AbstractHeapAnalysis heap, IntStack pending, IntSet reachedSet, Node root,
				long rootTag, boolean useRetainedSize) {
			this.heap = heap;
			classExpander = new HeapWalker(heap);
			this.pending = pending;
			this.reachedSet = reachedSet;
			this.root = root;
			this.rootTag = rootTag;
			this.useRetainedSize = useRetainedSize;
		}

		@Override
		public boolean acceptRecord(HeapRecord record) throws IOException {
			// Class records are expanded through HeapWalker with this visitor and return false;
			// any other record returns true.
			if (record.getType() == HeapItemType.CLASS) {
				if (record.getClassDesc() != null)
					classExpander.visitObject(record.getClassDesc(), this);
				return false;
			}
			return true;
		}
		
		@Override
		public boolean visitReference(int parentId, int fieldIndex, boolean outer) throws IOException {
			// Skips -1 and references back to the id being scanned.
			if (parentId != -1 && parentId != currentGroup) {
				HeapRecord heapValue = heap.getRecord(parentId);
				ClassRecord classDesc = heapValue.getClassDesc();
				if (classDesc != null) {
					if (heapValue.getType() == HeapItemType.CLASS)
						addAggregate(classDesc.getClassId(), ReferenceType.AGGREGATED_CLASS, parentId);
					else {
						// With retained size the class is compared by getLastId, otherwise by
						// getClassId. rootTag is 0 unless the root is an AGGREGATED_INSTANCE node,
						// in which case it holds the root's getStartTime value.
						long classId = useRetainedSize ? classDesc.getLastId() : classDesc.getClassId();
						if (classId == rootTag) {
							// The recursive node is created once, shares the root's reference set
							// and is linked to the root.
							if (mergeRoot == null) {
								mergeRoot = new Node(root, ReferenceType.AGGREGATED_CLASS_RECURSIVE, classId, 0, 0);
								mergeRoot.setReferences(root.getReferences());
								mergeRoot.linkTo(root);
							}

							// Only ids that tryAdd accepts are pushed, so their own references get
							// scanned later.
							if (mergeRoot.tryAdd(parentId))
								pending.push(parentId);
						} else
							addAggregate(classId, ReferenceType.AGGREGATED_INSTANCE, parentId);
					}
				}
			}
			
			return true;
		}

		/**
		 * Sets the node's group to the current id when the limiter accepts the node for this item,
		 * then adds the id only if no earlier node has taken it.
		 */
		private void addAggregate(long ref, ReferenceType refType, int refValue) {
			Node match = getOrCreateNode(refType, ref);
			if (visitedSet.accepts(match))
				match.setGroup(currentGroup);
			if (reachedSet.add(refValue))
				match.add(refValue);
		}
		
		private Node getOrCreateNode(ReferenceType refType, long ref) {
			builder.accept(refType, ref, 0, 0);
			return NodeBuilder.getOrCreate(nodesByRef, root, builder, resetOutgoing);
		}

		/**
		 * Begins a new limiter item before switching the current id.
		 */
		public void setGroup(int currentGroup) {
			visitedSet.beginItem();
			this.currentGroup = currentGroup;
		}
	}

	/**
	 * Read once from the zendeno.mergedTransitiveOutgoing system property, which defaults to true;
	 * false leaves rootTag at 0.
	 */
	private static final boolean transitiveOutgoing;
	private static final Consumer<Node> resetOutgoing;
	
	static {
		transitiveOutgoing = Boolean.parseBoolean(System.getProperty("zendeno.mergedTransitiveOutgoing", "true"));
		// Passed to NodeBuilder.getOrCreate; it resets the node and then prepares it.
		resetOutgoing = node -> {
			node.reset();
			node.prepare();
		};
	}
	
	public TransitiveOutgoingMerger(AbstractHeapAnalysis session) {
		super(session);
	}

	@Override
	protected void mergeOutgoing(it.unimi.dsi.fastutil.ints.IntSet group, Node root) throws IOException {
		long rootTag = 0;
		if (transitiveOutgoing && root.getType() == ReferenceType.AGGREGATED_INSTANCE) {
			rootTag = root.getStartTime();
		}

		int numIds = group.size();
		long done = 0;
		try (IntStack pending = new IntStack();
				HashIntSet reachedSet = new HashIntSet()) {
			TransitiveVisitor callback = new TransitiveVisitor(session, pending, reachedSet, root, rootTag, root.getTree().isUseRetainedSize());
			try {
				for (IntIterator it = group.intIterator(); it.hasNext();) {
					// Progress moves once per group id; ids popped from pending do not advance it.
					session.updateProgress(ProgressState.COLLECTING_DATA, (++done) * 100 / numIds);
					int refValue = it.nextInt();
					
					callback.setGroup(refValue);
					session.scanRecord(refValue, callback);
					// Drains the stack of matching instances found while scanning, each of which
					// may push more.
					while (!pending.isEmpty()) {
						int newRef = pending.pop();

						callback.setGroup(newRef);
						session.scanRecord(newRef, callback);
					}
				}
				
				ArrayList<Node> mergedNodes = new ArrayList<>(callback.nodesByRef.values());
				Node mergeRoot = callback.mergeRoot;
				// The root is marked merged whenever a recursive node was made.
				if (mergeRoot != null)
					root.markMerged(true);
				
				// When the recursive node belongs to a different owner root, it is finished and
				// placed as the root's only child, with all aggregate nodes beneath it; otherwise
				// the nodes hang directly under the root.
				if (mergeRoot != null && mergeRoot.getOwnerRoot() != root.getOwnerRoot()) {
					mergeRoot.finish();
					root.setChildren(Collections.singletonList(mergeRoot));
					mergeRoot.setChildren(mergedNodes);
				} else
					root.setChildren(mergedNodes);
			} finally {
				// The recursive node is released on every exit path, while pending and reachedSet
				// are closed by the try-with-resources.
				if (callback.mergeRoot != null)
					callback.mergeRoot.release();
			}
		}
	}

	@Override
	protected boolean isTransitive() {
		return true;
	}
}

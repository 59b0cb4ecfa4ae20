/*
 * Builds the incoming-reference view of a merged tree: for every id in a group it looks up the
 * objects that refer to it. Each referrer is sorted into an aggregate child node keyed by how the
 * reference is made (instance field, array slot, class static, or a container reported by
 * CollectionTypes). mergeFields drives the scan: it calls handleReference for each referrer and
 * then session.scanRecord with an IncomingVisitor, whose callbacks add the referrer's index to the
 * matching node. buildIncoming runs this for a whole group. mergeNode runs it lazily for one node
 * and then passes the children to mergeAll, which recasts their holder sets through
 * ReferenceWalker in mergeBatch.
 */
package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.e.reachability.CollectionTypes;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.AnnotatedReference;
import com.zendeno.core.heap2.FrameRef2;
import com.zendeno.core.heap2.NamedReference;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.data.frame.IncomingAggregate;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.model.frame.StackFrame;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IncomingMerger extends AggregateBase {

	/**
	 * Receives the records of the referrers of currentGroup and adds each referrer's index to the
	 * node matching the kind of reference; nodesByKey keeps one node per key for the whole scan.
	 */
	private class IncomingVisitor extends RecordVisitor implements NodeBuilder.FieldVisitor {
		private final ReferenceSink buffer = new ReferenceSink();
		private final CollectionTypes instanceReader = session.getCollectionTypes();
		private final Limiter callback;
		private final Node root;
		private final boolean includeSelf;
		/**
		 * The id whose referrers are being scanned, set for each id by setGroup.
		 */
		private int currentGroup;
		private long currentValue;
		private int currentIndex;
		private final Map<StackFrame, Node> nodesByKey = new HashMap<>();
		private ArrayList<FieldInfo> collectedNodes;

		public IncomingVisitor(Limiter callback, Node root, boolean includeSelf) {
			this.callback = callback;
			this.root = root;
			this.includeSelf = includeSelf;
		}

		@Override
		public boolean acceptRecord(HeapRecord record) throws IOException {
			// Position of the referrer record, which is what gets added to a node once a matching
			// reference is found.
			currentIndex = record.getPosition();
			ClassRecord classRecord = record.getClassDesc();
			if (classRecord != null)
				currentValue = classRecord.getClassId();
			
			switch (record.getType()) {
				// An instance with a known class stores its field list and returns true, the only
				// true result in this method. Other records are aggregated at once and return
				// false.
				case INSTANCE:
					if (classRecord != null) {
						collectedNodes = classRecord.getAllFields();
						return true;
					}
					buffer.accept(ReferenceType.INSTANCE_FIELD, currentValue, 0, 0);
					flushPending();
					break;
					
				case OBJECT_ARRAY:
					buffer.accept(ReferenceType.OBJECT_ARRAY_CONTENT, currentValue, 0, 0);
					flushPending();
					break;
					
				case CLASS:
					// A class object is handled through its static fields, and this visitor's
					// visit callback reports those that hold currentGroup.
					ClassDump classDump = (ClassDump) session.getClassDumpMap().get(classRecord);
					if (classDump != null)
						NodeBuilder.visitClassFields(session, buffer, classDump, this);
					break;
			}
			
			return false;
		}
		
		@Override
		public boolean visitReference(int parentId, int fieldIndex, boolean outer) throws IOException {
			// Only fields that point at the current group id count; other fields are ignored, but
			// the scan keeps going.
			if (parentId == currentGroup) {
				// With includeSelf (the tree's retained-size flag), CollectionTypes may identify
				// the referrer as part of a container. If the resolved style is no longer
				// INSTANCE_FIELD, the node is keyed by that style and receives the container's
				// index instead of the referrer's.
				if (includeSelf) {
					buffer.accept(ReferenceType.INSTANCE_FIELD, currentValue, 0, fieldIndex);
					List<AnnotatedReference> resolved = new ArrayList<>(List.of(new AnnotatedReference(ReferenceType.INSTANCE_FIELD, currentValue, 0L, fieldIndex, session.readItemByIndex(currentIndex, false))));
					instanceReader.addContainerReferences(resolved);
					FrameRef2 frame = resolved.get(0).getStyleSource() != ReferenceType.INSTANCE_FIELD ? resolved.get(0) : null;
					if (frame != null) {
						buffer.accept(frame.getStyleSource(), 0, 0, 0);
						getOrCreateAggregate(nodesByKey, root, buffer, callback, currentGroup)
								.tryAdd((int) frame.getParentRef().getIndex());
						return true;
					}
				}

				// In the plain case the key gets the field and the referrer's index is added.
				NodeBuilder.addFieldValue(buffer, currentValue, collectedNodes, fieldIndex);
				flushPending();
			}
			
			return true;
		}

		private void flushPending() {
			getOrCreateAggregate(nodesByKey, root, buffer, callback, currentGroup).tryAdd(currentIndex);
		}

		/**
		 * Starts a new group id and, when a limiter is present, begins a new limiter item.
		 */
		public void setGroup(int currentGroup) {
			this.currentGroup = currentGroup;
			if (callback != null)
				callback.beginItem();
		}

		@Override
		public void visit(StackFrame callingFrame, HeapEntry calledRef, int calledId) throws IOException {
			// A class's static fields count only when they reference the current group id.
			if (calledId == currentGroup)
				flushPending();
		}
	}

	public IncomingMerger(AbstractHeapAnalysis session) {
		super(session);
	}
	
	/**
	 * Uses a temporary block store and a MergedTree registered among the data set's closeables, so
	 * the tree is closed together with the data set.
	 */
	public IncomingAggregate buildIncoming(int groupId, boolean useRetainedSize) throws IOException {
		BlockStore store = BlockStore.createTemp("jmi", true);
		DataPool group = session.getDataSetAtIndex(groupId);
		MergedTree root = new MergedTree(store, group, MergedTree.MergeType.INCOMING, false, useRetainedSize);
		
		group.addCloseable(root);
		
		Limiter callback = new Limiter();
		mergeFields(root, root.getIds(), callback);
		
		return new IncomingAggregate(root.getMergedNodes());
	}
	
	/**
	 * Children are computed only once per node; a node that already has merged nodes returns them
	 * as they are. Unlike buildIncoming, this runs without a limiter.
	 */
	public ReferenceList mergeNode(Node node) throws IOException {
		if (node.getMergedNodes() == null) {
			mergeFields(node, node.getHolders(), null);
			mergeAll(node.getMergedNodes(), node);
		}
		
		return new ReferenceList(node.getMergedNodes());
	}
	
	protected IntOpenHashSet newBuffer() {
		return new IntOpenHashSet();
	}

	/**
	 * Recasts each holder id through the reference described by child, adding every id the walker
	 * reports to results.
	 */
	protected void mergeBatch(IntSet holders, Node child, Node parent, IntOpenHashSet results) throws IOException {
		ReferenceWalker refWalker = new ReferenceWalker(session);
		NamedReference reference = child.toReference(session);
		ReferenceWalker.ReferenceCallback callback = results::add;
		for (IntIterator it = holders.intIterator(); it.hasNext();) {
			int id = it.nextInt();
			
			refWalker.walk(id, reference, callback);
		}
	}

	@Override
	protected void addInstance(ReferenceSink buffer, long classId) {
		buffer.accept(ReferenceType.INSTANCE_OF_CLASS, classId, 0, 0);
	}

	/**
	 * Progress covers only the first percentPerStep points, leaving the rest to mergeAll. When
	 * countSteps is 0, percentPerStep is 100, so 50 of 200 ids done reports 25.
	 */
	private void mergeFields(Node root, IntSet group, Limiter callback) throws IOException {
		int percentPerStep = percentPerStep(root);
		int numIds = group.size();
		long done = 0;
		IntOpenHashSet toMerge = new IntOpenHashSet();
		IncomingVisitor visitor = new IncomingVisitor(callback, root, root.getTree().isUseRetainedSize());
		
		try {
			for (IntIterator it = group.intIterator(); it.hasNext();) {
				session.updateProgress(ProgressState.COLLECTING_DATA, (++done) * percentPerStep / numIds);
				int refValue = it.nextInt();
				
				visitor.setGroup(refValue);
				IntIterator refs = session.getReferrers(refValue, true);
				while (refs.hasNext()) {
					int refVisited = refs.nextInt();
					
					if (handleReference(refValue, refVisited, root, callback, toMerge, visitor.nodesByKey, visitor.buffer)) {
						// A self-reference is not scanned, though handleReference has already been
						// called for it.
						if (refVisited != refValue)
							session.scanRecord(refVisited, visitor);
					}
				}
			}
	
			// After all ids, the instances gathered in toMerge are added, and then the nodes are
			// opened and become the root's children.
			collectInstances(toMerge, root, callback != null, visitor.nodesByKey, visitor.buffer);
			Collection<Node> mergedNodes = visitor.nodesByKey.values();
			mergedNodes.forEach(Node::open);
			root.setChildren(new ArrayList<>(mergedNodes));
		} finally {
			// Every node is released, on success or failure, after the children list has been set.
			visitor.nodesByKey.values().forEach(Node::release);
		}
	}

	@Override
	protected IntSet newAccumulator() {
		return newBuffer();
	}

	/**
	 * Bridges the generic signature to the IntOpenHashSet version; the cast holds because
	 * newAccumulator here returns newBuffer's IntOpenHashSet.
	 */
	@Override
	protected void mergeBatch(IntSet holders, Node child, Node parent, IntSet results) throws IOException {
		mergeBatch(holders, child, parent, (IntOpenHashSet) results);
	}
}

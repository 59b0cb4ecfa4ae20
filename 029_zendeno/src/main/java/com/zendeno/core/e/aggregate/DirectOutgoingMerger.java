package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.frame.StackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Outgoing merger that groups the objects referred to by the node's objects by the field, array
 * or class reference that holds them, one level at a time.
 */
class DirectOutgoingMerger extends OutgoingMerger {

	private static final Consumer<Node> resetOutgoing = node -> {
		node.reset();
		node.prepare();
	};

	private class OutgoingVisitor extends RecordVisitor implements NodeBuilder.FieldVisitor {
		final Map<StackFrame, Node> nodesByKey = new HashMap<>();
		private final ReferenceSink buffer = new ReferenceSink();
		private final Limiter visited = new Limiter();
		private final Node root;
		private ArrayList<FieldInfo> fields;
		private long classId;
		private boolean array;
		private int currentGroup;

		OutgoingVisitor(Node root) {
			this.root = root;
		}

		void setGroup(int currentGroup) {
			this.currentGroup = currentGroup;
			visited.beginItem();
		}

		@Override
		public boolean acceptRecord(HeapRecord record) throws IOException {
			ClassRecord classRecord = record.getClassDesc();
			classId = classRecord != null ? classRecord.getClassId() : 0;
			switch (record.getType()) {
				case INSTANCE:
					fields = classRecord != null ? classRecord.getAllFields() : null;
					array = false;
					return true;
				case OBJECT_ARRAY:
					array = true;
					return true;
				case CLASS:
					ClassDump classDump = classRecord != null ? session.getClassDumpMap().get(classRecord) : null;
					if (classDump != null)
						NodeBuilder.visitClassFields(session, buffer, classDump, this);
					return false;
				default:
					return false;
			}
		}

		@Override
		public boolean visitReference(int refIndex, int position, boolean isWeak) throws IOException {
			if (refIndex != -1 && refIndex != currentGroup) {
				if (array)
					buffer.accept(ReferenceType.OBJECT_ARRAY_CONTENT, classId, 0, 0);
				else
					NodeBuilder.addFieldValue(buffer, classId, fields, position);
				add(refIndex);
			}
			return true;
		}

		@Override
		public void visit(StackFrame sink, HeapEntry classDesc, int id) {
			if (id != -1 && id != currentGroup)
				add(id);
		}

		private void add(int target) {
			Node node = NodeBuilder.getOrCreate(nodesByKey, root, buffer, resetOutgoing);
			if (visited.accepts(node))
				node.setGroup(currentGroup);
			node.add(target);
		}
	}

	public DirectOutgoingMerger(AbstractHeapAnalysis session) {
		super(session);
	}

	@Override
	protected boolean isTransitive() {
		return false;
	}

	@Override
	protected void mergeOutgoing(IntSet group, Node root) throws IOException {
		OutgoingVisitor visitor = new OutgoingVisitor(root);
		int numIds = group.size();
		long done = 0;
		for (IntIterator it = group.iterator(); it.hasNext();) {
			session.updateProgress(ProgressState.COLLECTING_DATA, (++done) * 100 / numIds);
			int id = it.nextInt();
			visitor.setGroup(id);
			session.scanRecord(id, visitor);
		}
		visitor.nodesByKey.values().forEach(Node::finish);
		root.setChildren(new ArrayList<>(visitor.nodesByKey.values()));
	}
}

package com.zendeno.core.e.aggregate;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.NamedReference;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Follows one kind of reference (a field of a class, the content of object arrays or a reference
 * held by a class) from an object to the objects it refers to.
 */
class ReferenceWalker {

	interface ReferenceCallback {

		/**
		 * Called with every object that is reached through the reference.
		 */
		void accept(int index) throws IOException;

	}

	private final AbstractHeapAnalysis session;

	ReferenceWalker(AbstractHeapAnalysis session) {
		this.session = session;
	}

	public void walk(int index, NamedReference reference, ReferenceCallback callback) throws IOException {
		session.scanRecord(index, new RecordVisitor() {
			private ArrayList<FieldInfo> fields;

			@Override
			public boolean acceptRecord(HeapRecord record) throws IOException {
				ClassRecord classRecord = record.getClassDesc();
				switch (record.getType()) {
					case INSTANCE:
						fields = classRecord != null ? classRecord.getAllFields() : null;
						return reference.getType() == ReferenceType.INSTANCE_FIELD;
					case OBJECT_ARRAY:
						fields = null;
						return reference.getType() == ReferenceType.OBJECT_ARRAY_CONTENT;
					case CLASS:
						ClassDump classDump = classRecord != null ? session.getClassDumpMap().get(classRecord) : null;
						if (classDump != null) {
							NodeBuilder.visitClassFields(session, new ReferenceSink(), classDump, (frame, classEntry, id) -> {
								if (id != -1 && frame.getStyleSource() == reference.getType() && frame.getStartTime() == reference.getHolderId()
										&& isNamed(frame.getStyleSource() == ReferenceType.STATIC_FIELD ? classRecord.getStaticFields() : null, frame.getDepth()))
									callback.accept(id);
							});
						}
						return false;
					default:
						return false;
				}
			}

			@Override
			public boolean visitReference(int refIndex, int position, boolean isWeak) throws IOException {
				if (refIndex != -1 && (reference.getType() == ReferenceType.OBJECT_ARRAY_CONTENT || isField(position)))
					callback.accept(refIndex);
				return true;
			}

			private boolean isField(int position) {
				FieldInfo field = fields != null && position >= 0 && position < fields.size() ? fields.get(position) : null;
				if (field == null || field.getDefiningClass() == null)
					return reference.getName() == null;
				return field.getDefiningClass().getClassId() == reference.getHolderId() && isNamed(fields, position);
			}

			private boolean isNamed(ArrayList<FieldInfo> fieldList, int position) {
				if (reference.getName() == null || fieldList == null || position < 0 || position >= fieldList.size())
					return true;
				return reference.getName().equals(fieldList.get(position).getName());
			}
		});
	}
}

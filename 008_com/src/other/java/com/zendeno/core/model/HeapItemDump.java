/*
 * Abstract base for one object record of a heap snapshot: it holds the object id, shallow,
 * retained and total sizes, generation and a mark flag, and leaves decoding and reference
 * navigation to subclasses. Field or element values load lazily: the first getData call seeks the
 * shared HprofReader to dataOffset and lets readData decode them, so setStream and the offset must
 * be set first unless the record is flagged as having no data. The class descriptor is resolved
 * lazily from the snapshot index by getId, and equality and hashing use only the object id.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.util.collections.maps.IdNameMap;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.storage.HprofReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HeapItemDump extends TypedRef implements CallRecorder, Cloneable {
	private static final int MAX_STRING_LENGTH = 10000;
	protected long objectId;
	protected int shallowSize;
	protected int generation;
	protected long retainedSize;
	protected ArrayList<Object> data;
	protected boolean marked;
	private boolean hasNoData;
	protected IdNameMap<ClassDesc> snapshotIndex;
	private ClassDesc classDesc;
	private String text;
	protected long totalSize;
	protected long dataOffset;
	protected HprofReader stream;
	protected boolean dataLoaded = false;

	public HeapItemDump(IdNameMap<ClassDesc> snapshotIndex, TypedRef node) {
		super(node);
		this.snapshotIndex = snapshotIndex;
		data = new ArrayList<Object>();
	}

	protected abstract void readData(ProfilerDataInput sdi) throws IOException;

	public abstract void dumpTo(HeapAccess o2h, HeapVisitor v, boolean shallowSizesOnly) throws IOException;

	public abstract String getRefName(ReferencePath canvas);

	public abstract SortableLabel findReference(ReferencePath root, boolean shallowSizesOnly);

	public abstract SortableLabel findReferenceExt(ReferencePath root, boolean shallowSizesOnly, boolean incremental);

	public abstract String getReferenceLabel(boolean safe);

	/**
	 * Returns the cached descriptor as is, without the lookup getClassDesc performs, so it is null
	 * until that has run.
	 */
	public ClassDesc getClassDescFor(ReferencePath canvas) {
		return classDesc;
	}

	/**
	 * Switching to another index drops the cached descriptor and zeroes the retained size so both
	 * are derived again against it.
	 */
	public void setIndex(IdNameMap<ClassDesc> snapshotIndex) {
		this.snapshotIndex = snapshotIndex;
		classDesc = null;
		retainedSize = 0;
	}

	@Override
	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	@Override
	public ClassDesc getClassDesc()  {
		if (classDesc == null) {
			classDesc = snapshotIndex.lookup(getId());
		}
		return classDesc;
	}

    public ArrayList<Object> getData() {
		// Loading is attempted at most once; a record flagged with no data throws instead, and an
		// IOException is printed and rethrown unchecked.
		if (!dataLoaded) {
			if (hasNoData) {
				throw new UnsupportedOperationException("this heap item has no data");
			} else {
				dataLoaded = true;
				try {
					stream.seek(dataOffset);
					// readData gets a fresh list, so any earlier contents are dropped.
					data = new ArrayList<Object>();
					readData(stream);
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
			    }
			}
		}
	    return data;
    }

	public long getRetainedSize() {
		return retainedSize;
	}

	@Override
	public int getShallowSize() {
		return shallowSize;
	}

	@Override
	public int getGeneration() {
		return generation;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public String getClassName() {
		return getName(snapshotIndex);
	}

	@Override
	public Object clone() {
		try {
			HeapItemDump c = (HeapItemDump) super.clone();
			// The clone gets its own list holding the same element objects, so adding or removing
			// values on one copy leaves the other's list intact.
			c.data = new ArrayList<Object>(data);
			return c;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Null becomes an empty string; other text is quoted, and text over 10000 characters keeps
		// its first 9997 plus three dots, so 12000 characters give 10000 inside the quotes.
		if (text == null) {
			this.text = "";
		} else if (text.length() > MAX_STRING_LENGTH) {
			this.text = "\"" + text.substring(0, MAX_STRING_LENGTH - 3) + "..." + "\"";
		} else {
			this.text = "\"" + text + "\"";
		}
	}

	public boolean isLeaf() {
		return false;
	}

	public boolean isStringInstance() {
		return getType() == ObjectKind.INSTANCE_OF_CLASS && getClassDesc().getName().equals("java.lang.String");
	}

	@Override
	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the object id decides equality, matching hashCode, which folds the upper 32 bits of
		// that id into the lower.
		if (obj instanceof HeapItemDump) {
			HeapItemDump rhs = (HeapItemDump)obj;
			return rhs.objectId == objectId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (int)(objectId ^ objectId >>> 32);
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public void setNoData(boolean hasNoData) {
		this.hasNoData = hasNoData;
	}

	public boolean hasNoData() {
		return hasNoData;
	}

	public int getReferrerCount() {
		return stream.getReferrerIndex().countReferrers(objectId);
	}

	public boolean hasOutgoingReferences() {
		try {
			// An instance without loaded data answers from its class layout, where any object
			// field counts; with data, value i pairs with field i and only a nonzero id in an
			// object field counts. Object arrays with no data count as referencing; otherwise any
			// Long other than -1 counts. Other kinds report none, and a data index past the field
			// list is logged and reported as none.
			if (type == ObjectKind.INSTANCE_OF_CLASS) {
				List fields = getClassDesc().getFields();
				if (hasNoData) {
					for (Iterator it = fields.iterator(); it.hasNext();) {
						FieldInfo fieldInfo = (FieldInfo) it.next();
						if (fieldInfo.isObjectField()) {
							return true;
						}
					}
				} else {
					ArrayList data = getData();
					for (int i = 0; i < data.size(); i++) {
						FieldInfo fieldInfo = (FieldInfo)fields.get(i);
						if (!fieldInfo.isObjectField()) continue;
						long val = ((Long) data.get(i)).longValue();
						if (val != 0) {
							return true;
						}
					}
				}
				return false;
			} else if (type == ObjectKind.OBJECT_ARRAY) {
				if (hasNoData) {
					return true;
				}
				// array elements without a referenced object are stored as -1
				for (Iterator iterator = getData().iterator(); iterator.hasNext();) {
					Object o = iterator.next();
					if (o instanceof Long && ((Long)o).longValue() != -1L) {
						return true;
					}
				}
			}
			return false;
		} catch (IndexOutOfBoundsException e) {
			System.err.println("HeapItemDump.hasOutgoingReferences: " + e);
		}
		return false;
	}

	@Override
	public String toString() {
		return "HeapItemDump{" +
				"type=" + type +
				", classDesc=" + classDesc +
				", id=" + objectId +
				'}';
	}

	public void setStream(HprofReader stream) {
		this.stream = stream;
	}
}

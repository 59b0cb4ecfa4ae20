/*
 * Collects heap record ids into a ref storage and, as each object is added, updates summary
 * statistics about it: sizes, counts, the set of classes, whether all entries share one kind and
 * class, and whether they share one allocation time. The `tree` storage and its lazily built
 * `index` are shared state: whenever `materialize` or `sort` replaces `tree`, `index` is set to
 * null so that `getIndex` rebuilds it from the new storage. Callers page through entries with
 * `fetch` or `getNodeAt`, which re-sort only when the order or direction changes. `write` and
 * `readFields` serialize every field in the same fixed order. `getTopNodes` and the cached getters
 * derive results from the dominator tree and back references.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.common.Releasable;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.common.storage.RefStorageEntry;
import com.zendeno.core.common.storage.buffer.RefBuffer;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.common.storage.sets.ObjectMarkSet;
import com.zendeno.core.common.storage.sets.ObjectMarkSetImpl;
import com.zendeno.core.common.factory.AllocationIdFactory;
import com.zendeno.core.common.factory.CollectorConfig;
import com.zendeno.core.common.factory.StorageSerializer;
import com.zendeno.core.analysis.backref.BackRefs;
import com.zendeno.core.comm.events.ProgressState;
import com.zendeno.core.heap.ArrayClassInfo;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class SortedNodeList implements Releasable
{
	/**
	 * Passed as the second `CollectorConfig` argument to every paged storage created in this
	 * class.
	 */
	public static final int MAX_NODE_COUNT = 5000;

	private Set<ClassInfo> selectedNodes = new HashSet<>();

	/**
	 * Holds the record ids; `materialize` and `sort` swap in a new storage object, so references
	 * to the old one go stale.
	 */
	private RefStorageEntry tree;
	/**
	 * When the storage itself implements `LongSet` it doubles as the index; otherwise it is built
	 * on the first `contains` or `getIndex` call.
	 */
	private LongSet index;
	private int depth;
	private int leafCount;
	private int callCount;
	private long otherTime;
	private long totalTime;
	/**
	 * Stays true only while every counted non-CLASS/OTHER object has the same field type and, for
	 * INSTANCE, the same class id; `add` never sets it back to true.
	 */
	private boolean sameType = true;
	private FieldType topKind;
	private long topKeyValue;
	private boolean uniform = true;
	private long allocationTime;

	private HeapAnalysis heapAnalysis;

	/**
	 * Paging position used by `fetch`; it is null until `fetch` is first called with `rewind` set,
	 * so that call must come first.
	 */
	private IntIterator cursor;
	private SortOrder sortOrder = SortOrder.UNSORTED;
	private boolean descending = false;

	private int firstCount = 0;
	private int secondCount = 0;
	private int maxValue = 0;
	/**
	 * Starts at `Integer.MAX_VALUE` so the first positive instance count replaces it; it keeps
	 * that value if no object with a positive count was added.
	 */
	private int minValue = Integer.MAX_VALUE;

	/**
	 * A value of zero means "not computed", so a result that really is zero is recomputed on every
	 * call.
	 */
	private long cachedTime;
	private long cachedCount;

	/**
	 * `compact` picks the plain ref storage; otherwise the paged storage is used, which also
	 * serves as the index when it implements `LongSet`.
	 */
	public static SortedNodeList create(int depth, boolean compact, HeapAnalysis heapAnalysis)
	{
		if (compact)
			return new SortedNodeList(depth, AllocationIdFactory.createRefStorage(4), heapAnalysis);
		
		return new SortedNodeList(depth, AllocationIdFactory.createPagedRefStorage(new CollectorConfig(4, MAX_NODE_COUNT)), heapAnalysis);
	}

	public static SortedNodeList read(DataInput in, boolean compact, HeapAnalysis heapAnalysis) throws IOException
	{
		SortedNodeList buffer;
		// The -1 depth passed here is overwritten by `readFields`.
		if (compact)
			buffer = new SortedNodeList(-1, AllocationIdFactory.createRefStorage(4), heapAnalysis);
		else
			buffer = new SortedNodeList(-1, AllocationIdFactory.createPagedRefStorage(new CollectorConfig(4, SortedNodeList.MAX_NODE_COUNT)), heapAnalysis);
		buffer.readFields(in);
		return buffer;
	}

	/**
	 * Must read fields in exactly the order `write` emits them; class ids and both long values
	 * pass through `mapAddress` before use.
	 */
	private void readFields(DataInput in) throws IOException
	{
		int length = in.readInt();
		for (int i = 0; i < length; i++)
			selectedNodes.add(heapAnalysis.getObjectMapValues().get(heapAnalysis.mapAddress(in.readLong())));
		StorageSerializer.readInto(tree, in);
		depth = in.readInt();
		leafCount = in.readInt();
		callCount = in.readInt();
		otherTime = in.readLong();
		totalTime = in.readLong();
		sameType = in.readBoolean();
		int fieldTypeId = in.readInt();
		// A type id of 0 is how `write` encodes a null `topKind`.
		if (fieldTypeId != 0)
			topKind = FieldType.fromId(fieldTypeId);
		topKeyValue = heapAnalysis.mapAddress(in.readLong());
		uniform = in.readBoolean();
		allocationTime = heapAnalysis.mapAddress(in.readLong());
		sortOrder = SortOrder.valueOf(in.readUTF());
		descending = in.readBoolean();
		firstCount = in.readInt();
		secondCount = in.readInt();
		maxValue = in.readInt();
		minValue = in.readInt();
		cachedTime = in.readLong();
		cachedCount = in.readLong();
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeInt(selectedNodes.size());
		for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();)
		{
			ClassInfo info = (ClassInfo) iterator.next();
			// A null `ClassInfo` is written as 0 so that the count written above still matches the
			// number of entries.
			out.writeLong(info == null ? 0 : heapAnalysis.unmapAddress(info.getId()));
		}
		StorageSerializer.writeTo(tree, 4, out);
		out.writeInt(depth);
		out.writeInt(leafCount);
		out.writeInt(callCount);
		out.writeLong(otherTime);
		out.writeLong(totalTime);
		out.writeBoolean(sameType);
		out.writeInt(topKind != null ? topKind.getTypeId() : 0);
		out.writeLong(heapAnalysis.unmapAddress(topKeyValue));
		out.writeBoolean(uniform);
		out.writeLong(heapAnalysis.unmapAddress(allocationTime));
		out.writeUTF(sortOrder.name());
		out.writeBoolean(descending);
		out.writeInt(firstCount);
		out.writeInt(secondCount);
		out.writeInt(maxValue);
		out.writeInt(minValue);
		out.writeLong(cachedTime);
		out.writeLong(cachedCount);
	}

	private SortedNodeList(int depth, RefStorageEntry tree, HeapAnalysis heapAnalysis)
	{
		this.depth = depth;
		this.tree = tree;
		this.heapAnalysis = heapAnalysis;
		// Reusing the storage as its own index avoids a separate `createIndex` copy.
		if (tree instanceof LongSet)
			index = (LongSet) tree;
	}

	/**
	 * Copies a `LongSet` storage into paged storage and drops the index, so a later `getIndex`
	 * builds a separate one from the copy.
	 */
	public void materialize()
	{
		if (tree instanceof LongSet)
		{
			RefBuffer trackedSet = AllocationIdFactory.createPagedRefStorage(new CollectorConfig(4, MAX_NODE_COUNT));
			trackedSet.copyFrom(tree);
			tree = trackedSet;
		}
		index = null;
	}

	public LongSet getIndex()
	{
		if (index == null)
			index = AllocationIdFactory.createIndex(4, tree);
		return index;
	}

	public int size()
	{
		return tree.size();
	}

	public void setCapacity(int capacity)
	{
		tree.reserve(capacity);
	}

	public Set<ClassInfo> getSelectedNodes()
	{
		return selectedNodes;
	}

	public boolean contains(long id)
	{
		return getIndex().contains(id);
	}

	public IntIterator openCursor()
	{
		return tree.cursor();
	}

	public int getDepth()
	{
		return depth;
	}

	public int getLeafCount()
	{
		return leafCount;
	}

	public int getCallCount()
	{
		return callCount;
	}

	public long getOtherTime()
	{
		return otherTime;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	/**
	 * Add a new node to this collection.
	 *
	 * @param object The object to be added.
	 * @param sequence The id under which the object is stored.
	 */
	public void add(HeapObject object, int sequence)
	{
		// The counters are updated only when `tree.reserve` accepts the sequence, so a rejected
		// add leaves every statistic unchanged.
		if (sequence == -1 || object == null)
			return;
		if (!tree.reserve(sequence))
			return;

		int count = object.getInstanceCount();
		if (count > 0)
		{
			firstCount++;
			maxValue = Math.max(maxValue, count);
			minValue = Math.min(minValue, count);
		}
		else
			secondCount++;

		ClassInfo oci = object.getClassInfo();
		// CLASS objects are grouped under `heapAnalysis.classObject` rather than under their own
		// class info.
		if (object.getFieldType() == FieldType.CLASS)
			oci = heapAnalysis.classObject;
		selectedNodes.add(oci);

		FieldType fieldType = object.getFieldType();
		// CLASS and OTHER sizes go to `otherTime`/`leafCount`; all other kinds go to
		// `totalTime`/`callCount` and take part in the same-type check.
		if (fieldType == FieldType.CLASS || fieldType == FieldType.OTHER)
		{
			otherTime += object.getSize();
			leafCount++;
		}
		else
		{
			totalTime += object.getSize();
			callCount++;
			if (sameType)
			{
				// Example: an INSTANCE of class 5 sets `topKind` to INSTANCE and `topKeyValue` to
				// 5; a later INSTANCE of class 7 clears `sameType` through the second branch, and
				// an object of another field type clears it through the first.
				if (topKind != null && fieldType != topKind)
					sameType = false;
				else if (topKind == FieldType.INSTANCE && topKeyValue != 0 && oci != null && topKeyValue != oci.getId())
					sameType = false;
				if (oci != null)
					topKeyValue = oci.getId();
				topKind = fieldType;
			}
		}

		if (uniform)
		{
			// An `allocationTime` of 0 counts as unset, so the first object always just records
			// its time.
			if (allocationTime != 0 && object.getAllocationTime() != allocationTime)
				uniform = false;
			allocationTime = object.getAllocationTime();
		}
	}

	public boolean isEmpty()
	{
		return callCount + leafCount == 0;
	}

	/**
	 * Returns 0 unless exactly one class was selected and its name does not start with '[', as JVM
	 * array class names do.
	 */
	public Long getSingleId()
	{
		if (selectedNodes.size() != 1)
			return _Long.valueOf(0l);
		ClassInfo ci = (ClassInfo) selectedNodes.iterator().next();
		if (ci != null && ci.getName().charAt(0) != '[')
			return _Long.valueOf(ci.getId());
		return _Long.valueOf(0l);
	}

	public int countNamed()
	{
		int count = 0;
		for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();)
		{
			ClassInfo ci = (ClassInfo) iterator.next();
			if (ci != null && ci.getName().charAt(0) != '[')
				count++;
		}
		return count;
	}

	/**
	 * Returns null once mixed kinds or classes were seen; if no call node was added, `topKind` is
	 * still null inside the result.
	 */
	public ArrayClassInfo getTopKey()
	{
		if (sameType)
			return new ArrayClassInfo(topKind, _Long.valueOf(topKeyValue));
		return null;
	}

	public boolean isUniform()
	{
		return uniform;
	}

	/**
	 * With `rewind` the list is re-sorted if needed and read from the start; without it, reading
	 * continues where the last call stopped. Fewer than `count` items are returned at the end.
	 */
	public List<HeapItem> fetch(boolean rewind, int count, SortOrder order, boolean descending) throws IOException
	{
		if (rewind)
		{
			setSortOrder(order, descending);
			cursor = openCursor();
		}
		List list = new ArrayList(count);
		while (list.size() < count && cursor.hasNext())
			list.add(heapAnalysis.createObject((int) cursor.nextInt()));
		return list;
	}

	/**
	 * `sort` replaces `tree`, so the cursor is reopened on the new storage; unchanged settings
	 * keep the current order and cursor.
	 */
	private void setSortOrder(SortOrder order, boolean descending) throws IOException
	{
		if (sortOrder != order || this.descending != descending)
		{
			this.sortOrder = order;
			this.descending = descending;
			sort();
			cursor = openCursor();
		}
	}

	/**
	 * The index refers to the current sorted order, and the cast assumes `tree` is a `RefBuffer`,
	 * as the storage created by `sort` is.
	 */
	public HeapItem getNodeAt(int index, SortOrder order, boolean descending) throws IOException
	{
		setSortOrder(order, descending);
		RefBuffer storage = (RefBuffer) tree;
		int id = (int) storage.getValueAt(index);
		return heapAnalysis.createObject(id);
	}

	public void release()
	{
		if (tree instanceof Releasable)
			((Releasable) tree).release();
	}

	public int getFirstCount()
	{
		return firstCount;
	}

	public int getSecondCount()
	{
		return secondCount;
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	public int getMinValue()
	{
		return minValue;
	}

	/**
	 * Both buffers start with the same contents because `mergeSort` alternates them as source and
	 * destination; the old storage is released only after the sorted copy exists.
	 */
	public void sort() throws IOException
	{
		if (sortOrder == SortOrder.UNSORTED)
			return;

		RefBuffer data = AllocationIdFactory.createRefBuffer(4);
		data.copyFrom(tree);
		RefBuffer temp = AllocationIdFactory.createRefBuffer(4);
		temp.copyFrom(tree);
		mergeSort(temp, data, 0, data.size(), 0);
		RefBuffer storage = AllocationIdFactory.createPagedRefStorage(new CollectorConfig(4, MAX_NODE_COUNT));
		storage.copyFrom(data);
		release();
		tree = storage;
		index = null;
	}

	private static final int INSERTION_SORT_THRESHOLD = 7;

	/**
	 * Ranges shorter than the threshold are insertion-sorted in place in `dest`. Longer ranges
	 * sort their halves into `src` with the roles swapped and then merge back into `dest`. All
	 * calls in this class pass `off` 0.
	 */
	private void mergeSort(RefBuffer src, RefBuffer dest, int low, int high, int off) throws IOException
	{
		int length = high - low;

		if (length < INSERTION_SORT_THRESHOLD)
		{
			for (int i = low; i < high; i++)
				for (int j = i; j > low && (compareKeys(dest.getValueAt(j - 1), dest.getValueAt(j)) > 0); j--)
					swap(dest, j, j - 1);
			return;
		}

		// Recursively sort halves of dest into src
		int destLow = low;
		int destHigh = high;
		low += off;
		high += off;
		int mid = (low + high) >>> 1;
		mergeSort(dest, src, low, mid, -off);
		mergeSort(dest, src, mid, high, -off);

		// If the halves are already in order, just copy from src to dest.
		if (compareKeys(src.getValueAt(mid - 1), src.getValueAt(mid)) <= 0)
		{
			for (int i = 0; i < length; i++)
				dest.setValueAt(destLow + i, src.getValueAt(low + i));
			return;
		}

		// Merge sorted halves (now in src) into dest
		for (int i = destLow, p = low, q = mid; i < destHigh; i++)
		{
			// On equal keys the left half is taken first, so equal keys keep their original
			// relative order.
			if (q >= high || p < mid && compareKeys(src.getValueAt(p), src.getValueAt(q)) <= 0)
				dest.setValueAt(i, src.getValueAt(p++));
			else
				dest.setValueAt(i, src.getValueAt(q++));
		}
	}

	private int compareKeys(long id1, long id2) throws IOException
	{
		// Only the sign of the key difference is returned, normalised to -1, 0 or 1.
		long comparison = sortKey((int) id1) - sortKey((int) id2);
		if (comparison == 0)
			return 0;

		return comparison > 0 ? 1 : -1;
	}

	private long sortKey(int recordId) throws IOException
	{
		// With `descending` false the keys are negated, so an ascending merge of keys puts the
		// largest value first: sizes 10 and 30 give keys -10 and -30, and 30 comes first.
		int sign = descending ? 1 : -1;
		if (sortOrder == SortOrder.RETAINED_SIZE)
			return sign * heapAnalysis.getObjectStore().getRecord(recordId).getRetainedSize();
		HeapObject object = heapAnalysis.getEntry(recordId);
		switch (sortOrder)
		{
			case SHALLOW_SIZE :
				return sign * object.getSize();

			case ALLOCATION_TIME:
				// This order compares objects by their instance count.
				return sign * object.getInstanceCount();

			default :
				throw new RuntimeException("sort order " + sortOrder + " not known.");
		}
	}

	private static void swap(RefBuffer buffer, int i, int j)
	{
		long val = buffer.getValueAt(i);
		buffer.setValueAt(i, buffer.getValueAt(j));
		buffer.setValueAt(j, val);
	}

	/**
	 * Returns an empty list when there is no dominator tree. After 20 nodes it stops once a node's
	 * shallow size falls below `freeMemory` / 500; for example, 1,000,000 gives a cutoff of 2000.
	 */
	public List<HeapItem> getTopNodes(long freeMemory) throws IOException
	{
		List list = new ArrayList();
		int count = 0;
		long shallowSize = Long.MAX_VALUE;
		if (heapAnalysis.getDominatorTree() == null)
			return list;
		if (depth == 0 && !heapAnalysis.isCompact())
		{
			int[] topDominators = heapAnalysis.getDominatorTree().childrenOf(-1);
			for (int index = 0; index < topDominators.length; index++)
			{
				HeapItem node = heapAnalysis.getObject(topDominators[index], true);
				if (++count > 20 && node.getShallowSize() < freeMemory / 500l)
					break;
				list.add(node);
			}
		}
		else
		{
			RefBuffer data = AllocationIdFactory.createRefBuffer(4);
			data.copyFrom(tree);
			RefBuffer temp = AllocationIdFactory.createRefBuffer(4);
			temp.copyFrom(tree);
			// `sortKey` reads these fields, so they are swapped to retained size (largest first)
			// for this sort and restored right after it.
			SortOrder so = sortOrder;
			boolean dsc = descending;
			sortOrder = SortOrder.RETAINED_SIZE;
			descending = false;
			mergeSort(temp, data, 0, data.size(), 0);
			sortOrder = so;
			descending = dsc;

			// Holds ids already chosen. A candidate is skipped when any ancestor on its
			// immediate-dominator chain was chosen, since that ancestor already dominates it.
			ObjectMarkSet skip = new ObjectMarkSetImpl();
			for (IntIterator it = data.cursor(); it.hasNext() && (count < 20 || shallowSize > freeMemory / 500l);)
			{
				int origId = (int) it.nextInt();
				int nid = heapAnalysis.getDominatorTree().getIdom(origId);
				boolean isRedundant = false;
				ObjectMarkSet skipNew = new ObjectMarkSetImpl();
				// The walk ends at a negative id, when `skipNew.add` reports the id as already
				// seen, or when a chosen ancestor is found.
				while (isRedundant == false && nid >= 0 && (skipNew.add(nid)))
				{
					if (skip.contains(nid))
					{
						isRedundant = true;
					}
					else
					{
						nid = heapAnalysis.getDominatorTree().getIdom(nid);
					}
				}
				if (isRedundant == false)
				{
					count++;
					skip.add(origId);
					HeapItem node = heapAnalysis.getObject(origId, true);
					list.add(node);
					shallowSize = node.getShallowSize();
				}
			}
		}
		return list;
	}

	public long getCachedTime() throws IOException
	{
		if (cachedTime == 0)
		{
			// Progress is reported with -1 before the potentially long back-reference computation
			// starts.
			heapAnalysis.reportProgressInt(ProgressState.ANALYSIS, -1);
			cachedTime = BackRefs.timeOf(openCursor(), heapAnalysis);
		}
		return cachedTime;
	}

	public long getCachedCount() throws IOException
	{
		if (cachedCount == 0)
			cachedCount = BackRefs.countOf(this, heapAnalysis);
		return cachedCount;
	}

	public long getTotalWeight()
	{
		return totalTime + otherTime;
	}
}

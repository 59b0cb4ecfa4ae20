/*
 * Measures hash collisions in the java.util.HashMap instances of a set and buckets each map by its
 * collision percentage. For each map, the entries held directly in its table or elementData array
 * are collected. collisionPercent then follows each entry's next field to the end of its chain and
 * counts the nodes. Maps whose node total reaches minLength are passed to the bucket collector,
 * which builds the result rows.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.comm.progress.CommEventKind;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.heap.ArrayElementVisitor;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.ObjectHandle;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.util.ids.ClassIdIterator;
import com.zendeno.core.util.ids.IdIterator;
import com.zendeno.core.util.ids.sets.IdSet;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class finds HashMap collisions and groups them into buckets based on their collision percentage.
 *
 */
public class HashMapChainFinder {

	private HeapAccess heap;

	public HashMapChainFinder(HeapAccess heap) {
		this.heap = heap;
	}

	public CommResult findHashMapChains(CallStats stats, int minLength)
			throws IOException {
		// discard collision chains less than one node long
		if (minLength == 0)
			minLength = 1;

		// 1. inspect, group and bucketize all HashMaps
		final ChainBucketCollector bucketCollector = new ChainBucketCollector(
				-1, heap, true);
		int size = stats.size();
		long progress = 0;
		for (ClassIdIterator iiit = stats.idIterator(); iiit.hasNext();) {
			heap.reportProgress(CommEventKind.CREATING_DATA_SET,
					100 * ++progress / size);
			final int hashMapID = (int) iiit.next();
			CallRecorder r = heap.objectAt(hashMapID);
			if (r.getClassDesc() != null
					&& r.getClassDesc().getName().equals("java.util.HashMap")) {
				final IdSet firstLevelChains = new IdSet();

				// 1.1 first collect the first level chains
				int tableIndex = this.fieldIndex(r.getClassDesc(), "table");
				// Both names are looked up on the map's class, and a name the class lacks gives
				// -1; a field at either index is treated as the bucket array.
				int elementIndex = this.fieldIndex(r.getClassDesc(),
						"elementData");

				heap.visitReferences(hashMapID, new ArrayElementVisitor() {
					@Override
					public boolean visitField(int id, int index,
							boolean staticField) throws IOException {
						// Every element reference in that array becomes a first-level chain head;
						// the outer visitor returns false once the array field is handled and true
						// for other fields.
						if (index == tableIndex || index == elementIndex) {
							heap.visitReferences(id, new ArrayElementVisitor() {
								@Override
								public boolean visitField(int id, int index,
										boolean staticField) throws IOException {
									firstLevelChains.add(id);
									return true;
								}
							});
							return false;
						}
						return true;
					}
				});

				// 1.2 then descend and compute collision stats
				int percentage = this.collisionPercent(firstLevelChains,
						minLength);
				// -1 marks a map with no next field or with fewer nodes than minLength, so that
				// map is left out.
				if (percentage > -1) {
					bucketCollector.addIfAbove(hashMapID, percentage);
				}
			}
		}

		// 2. aggregate the results
		if (bucketCollector.isEmpty()) {
			return new InspectionResult("There are no HashMaps with at least "
					+ minLength + (minLength == 1 ? " entry" : " entries")
					+ " in this set.");
		}

		return bucketCollector.toResult("enqueued", "Hash Maps");
	}

	/**
	 * Returns the percentage of collisions with this map, or -1 when the
	 * threshold isn't met or no chain field is found.
	 */
	private int collisionPercent(IdSet firstLevelChains, int minLength)
			throws IOException {
		// The position of the next field is taken from the first chain head's class only and is
		// applied to every chain.
		final int nextField = this.nextFieldIndex(firstLevelChains);
		if (nextField == -1)
			return -1;
		int totalNodes = 0;
		int collisionNodes = 0;
		final int[] nextInstance = new int[1];
		for (IdIterator iiit = firstLevelChains.iterator(); iiit.hasNext();) {
			int table = iiit.next();
			nextInstance[0] = table;
			int nodesHere = 0;
			// Each pass of the loop visits one node: the next field moves on to the following
			// node, and visitMissing sets -1 to end the chain. A chain of n nodes adds n to the
			// total and n - 1 to the collisions.
			while (nextInstance[0] != -1) {
				heap.visitReferences(nextInstance[0], new ArrayElementVisitor() {
					@Override
					public boolean visitMissing(ObjectHandle handle)
							throws IOException {
						nextInstance[0] = -1;
						return true;
					}

					@Override
					public boolean visitField(int id, int index,
							boolean staticField) throws IOException {
						if (index == nextField) {
							nextInstance[0] = id;
							return false;
						}
						return true;
					}
				});
				nodesHere++;
			}
			totalNodes += nodesHere;
			collisionNodes += (nodesHere - 1);
		}
		// Example: chains of 1, 1 and 3 nodes give 5 nodes and 2 collisions, so the result is 2 *
		// 100 / 5 = 40 percent, with integer division rounding down.
		return totalNodes < minLength || totalNodes == 0 ? -1 : 
				collisionNodes * 100 / totalNodes;
	}

	private int nextFieldIndex(IdSet firstLevelChains) throws IOException {
		if (firstLevelChains.size() > 0) {
			// The set's element at position 0 is used, and an empty set or a head without class
			// data yields -1.
			ObjectHandle chain = heap.objectAt(firstLevelChains.get(0));
			if (chain != null && chain.getClassDesc() != null) {
				return this.fieldIndex(chain.getClassDesc(), "next");
			}
		}
		return -1;
	}

	private int fieldIndex(CallNodeData classDesc, String name) {
		ArrayList<FieldInfo> fields = classDesc.getFields();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(name))
				return i;
		}
		return -1;
	}

}

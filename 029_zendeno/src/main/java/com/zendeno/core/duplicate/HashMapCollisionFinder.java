/*
 * Measures how often entries share a bucket in java.util.HashMap instances from a pool. For each
 * map it gathers every reference held by the array in its table or elementData field. It then
 * walks each bucket head along the "next" field of the entry class, which is found on the first
 * entry only. Chain lengths give an entry count and a collision count of chain length minus one
 * per bucket. Maps reaching the threshold are reported with their collision percentage through a
 * CollisionCollector.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.events.ProgressState;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapCollisionFinder
{
	private AbstractHeapAnalysis analysis;

	public HashMapCollisionFinder(AbstractHeapAnalysis analysis)
	{
		this.analysis = analysis;
	}

	public ProfilingData findCollidingHashMaps(DataPool pool, int threshold) throws IOException
	{
		// A threshold of 0 is raised to 1.
		if (threshold == 0)
			threshold = 1;

		CollisionCollector collector = new CollisionCollector(-1, analysis, true);

		int total = pool.objectCount();
		long column = 0;

		IntIterator intIterator = pool.objectIterator();
		while (intIterator.hasNext())
		{
			analysis.updateProgress(ProgressState.CREATING_DATA_SET, 100 * ++column / total);

			int integer = intIterator.nextInt();
			HeapEntry record = analysis.getRecord(integer);
			if (record.getClassDesc() != null && record.getClassDesc().getClassName().equals("java.util.HashMap"))
			{
				IntList elems = new IntArrayList();
				// Positions in the class's full field list, matched against the fieldIndex the
				// visitor reports; -1 when the field is absent.
				final int tableIndex = findFieldIndex(record.getClassDesc(), "table");
				final int elementDataIndex = findFieldIndex(record.getClassDesc(), "elementData");

				// The outer scan stops at the table or elementData field and, inside it, collects
				// every reference that array holds, whether bucket heads or other entries.
				analysis.scanRecord(integer, new RecordVisitor()
				{
					@Override
					public boolean visitReference(int objectId, int fieldIndex, boolean isStatic) throws IOException
					{
						if (fieldIndex == tableIndex || fieldIndex == elementDataIndex)
						{
							analysis.scanRecord(objectId, new RecordVisitor()
							{
								@Override
								public boolean visitReference(int objectId, int fieldIndex, boolean isStatic) throws IOException
								{
									elems.add(objectId);
									return true;
								}
							});
							return false;
						}
						return true;
					}
				});

				// -1 means the map has no recognizable entries or has fewer entries than the
				// threshold.
				int n = computeCollisionPercent(elems, threshold);
				if (n > -1)
					collector.add(integer, n);
			}
		}

		if (collector.isEmpty())
			return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.hashmaps.with.0.entries", threshold));
		else
			return collector.build("enqueued", CoreMessages.getString("hash.maps.column"));
	}

	private int computeCollisionPercent(IntList entries, int entryThreshold) throws IOException
	{
		int nextFieldOffset = findNextFieldOffset(entries);

		if (nextFieldOffset == -1)
			return -1;

		// A one-element array so the anonymous visitors can move the walk forward.
		final int[] cursor = new int[1];

		IntIterator iterator = entries.iterator();
		int n = 0;
		int collisions = 0;

		while (iterator.hasNext())
		{
			cursor[0] = iterator.nextInt();

			// Follow the "next" chain of the bucket
			int i = 0;
			// Each scan first resets the cursor to -1 in acceptRecord and sets it only when the
			// record's "next" reference is visited, so the walk ends at the last node. A chain of
			// 3 adds 3 entries and 2 collisions.
			while (cursor[0] != -1)
			{
				analysis.scanRecord(cursor[0], new RecordVisitor()
				{
					@Override
					public boolean acceptRecord(HeapRecord hr) throws IOException
					{
						cursor[0] = -1;
						return true;
					}

					@Override
					public boolean visitReference(int objectId, int fieldIndex, boolean isStatic) throws IOException
					{
						if (fieldIndex == nextFieldOffset)
						{
							cursor[0] = objectId;
							return false;
						}
						else
							return true;
					}
				});
				i++;
			}

			n += i;
			collisions += i - 1;
		}

		// Example: buckets with chains of 3 and 1 give n = 4 and collisions = 2, so with a
		// threshold of at most 4 the result is 100 * 2 / 4 = 50.
		if (n < entryThreshold || n == 0)
			return -1;

		return (100 * collisions) / n;
	}

	/**
	 * Only the first entry's class is consulted, and -1 is returned for an empty list.
	 */
	private int findNextFieldOffset(IntList entries) throws IOException
	{
		if (!entries.isEmpty())
		{
			HeapRecord heapRecord = analysis.getRecord(entries.get(0));
			if (heapRecord != null && heapRecord.getClassDesc() != null)
				return findFieldIndex(heapRecord.getClassDesc(), "next");
		}
		return -1;
	}

	/**
	 * Returns the position of the first field with that name in getAllFields, or -1.
	 */
	private int findFieldIndex(ClassRecord classRecord, String name)
	{
		ArrayList<FieldInfo> fieldInfos = classRecord.getAllFields();
		for (int i = 0; i < fieldInfos.size(); i++)
		{
			FieldInfo fieldInfo = fieldInfos.get(i);
			if (fieldInfo.getName().equals(name))
				return i;
		}
		return -1;
	}
}

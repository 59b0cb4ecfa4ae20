/*
 * Finds arrays of one requested type, at or above a minimum size, whose contents are identical,
 * and reports each set of copies as a result row. A first pass streams every matching array's
 * elements through an IndexWriter into a checksum stream that discards the bytes. It buckets
 * arrays by Adler32 checksum plus a cost derived from their size, so only cheap sums are kept per
 * array. Buckets with more than one member are sorted by cost times count, largest first, and at
 * most 500 are re-read in a second pass. That pass writes the elements into a byte buffer and
 * regroups them by exact bytes, which splits apart any checksum collisions. Progress runs from 0
 * to 50 in the first pass and from 50 to 100 in the second.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.b.f.messages.inspection.DepthReferenceInspection;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.memory.IdEncoder;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayFinder
{
	private AbstractHeapAnalysis analysis;

	public DuplicateArrayFinder(AbstractHeapAnalysis analysis)
	{
		this.analysis = analysis;
	}

	public ProfilingData findDuplicateArrays(DataPool pool, DepthReferenceInspection request) throws IOException
	{
		HeapItemType typeReference = request.getReference();
		int minSize = request.getMinSize();

		// Without primitive data only object arrays can be compared, so every other requested type
		// ends here with an error result.
		if (!analysis.hasPrimitiveData() && typeReference != HeapItemType.OBJECT_ARRAY)
			return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));

		// Bytes written here are only summed and counted, never stored; the stream is reset before
		// each array.
		ChecksumOutputStream faces = new ChecksumOutputStream(
			new NullOutputStream(), new Adler32());

		IndexWriter indexWriter = new IndexWriter(faces, analysis.
			getFormatVersion());
		Map<ArrayGroup, ArrayGroup> groupMap = new HashMap<>();
		// Lookups reuse this one mutable key to avoid an allocation per array. It must never be
		// put into the map itself, because init overwrites its fields on every call.
		ArrayGroup searchKey = new ArrayGroup();

		int total = pool.objectCount();
		long column = 0;
		AbstractBuffer heapBuffer = analysis.getHeapReader();

		IntIterator it = pool.objectIterator();
		while (it.hasNext())
		{
			// column is a long, so 50 * column cannot overflow int. For example, after the 100th
			// of 200 objects progress is 50 * 100 / 200 = 25.
			analysis.updateProgress(ProgressState.CREATING_DATA_SET, 50 * ++column / total);

			int index = it.nextInt();
			HeapRecord heapRecord = analysis.getRecord(index);
			if (heapRecord.getType() == typeReference && heapRecord.getSize() >= minSize)
			{
				ArrayElement arrayElement = (ArrayElement) analysis.readHeapItem(heapRecord, null);

				if (arrayElement != null)
				{
					faces.reset();
					// Long.MAX_VALUE as the count writes every element of the array.
					arrayElement.writeElements(heapBuffer, indexWriter, 0, Long.MAX_VALUE);
					// Object arrays that wrote no bytes are skipped; primitive arrays are kept
					// even when nothing was written.
					if (typeReference != HeapItemType.OBJECT_ARRAY || faces.getByteCount() > 0)
					{
						// The checksum value is used as half of the group key.
						int lastPosition = (int) faces.getChecksum();
						ArrayGroup key = groupMap.get(searchKey.init(lastPosition, arrayElement.getSize()));
						if (key == null)
						{
							key = new ArrayGroup(lastPosition, arrayElement.getSize());
							groupMap.put(key, key);
						}
						key.addId(index);
					}
				}
			}
		}

		// A bucket with a single array cannot hold a duplicate, so only buckets with two or more
		// ids go on to the exact comparison.
		List<ArrayGroup> entries = new ArrayList<>();
		Iterator<ArrayGroup> entryIter = groupMap.values().iterator();
		while (entryIter.hasNext())
		{
			ArrayGroup next;
			if ((next = entryIter.next()).instanceIds.size() > 1)
				entries.add(next);
		}

		entryIter = null;
		// Ordering comes from ArrayGroup.compareTo: descending by cost times instance count.
		Collections.sort(entries);
		// i becomes the number of arrays the second pass will visit in the first 500 groups, and
		// it serves as that pass's progress denominator.
		int i = 0;
		long processed = 0;

		for (int i1 = 0; i1 < entries.size() && i1 < 500; i1++)
		{
			ArrayGroup arrayGroup = entries.get(i1);
			i += arrayGroup.instanceIds.size();
		}

		ErrorResult result = new ErrorResult();
		ByteArrayOutputStream arrayValues = new ByteArrayOutputStream();
		// The values are written into memory this time, so arrays can be compared byte for byte
		// rather than by checksum.
		IndexWriter valueIndexWriter = new IndexWriter(arrayValues, analysis.getFormatVersion());
		for (int i1 = 0; i1 < entries.size() && i1 < 500; i1++)
		{
			ArrayGroup arrayGroup = entries.get(i1);
			if (arrayGroup.instanceIds.size() <= 1)
				continue;

			Map<ArrayKey, IntList> arrays = new HashMap<>();

			IntIterator intIterator = arrayGroup.instanceIds.iterator();
			while (intIterator.hasNext())
			{
				// Maps the second pass onto 50..100; with i = 40 and processed = 10, progress is
				// 50 * 10 / 40 + 50 = 62.
				analysis.updateProgress(ProgressState.CREATING_DATA_SET, 50 * ++processed / i + 50);

				int integer = intIterator.nextInt();
				ArrayElement arrayElement = (ArrayElement) analysis.readHeapItemByType(typeReference, integer);

				if (arrayElement != null)
				{
					arrayValues.reset();
					arrayElement.writeElements(heapBuffer, valueIndexWriter, 0, Long.MAX_VALUE);
					// Resolved before getClassName is used in the row description.
					arrayElement.resolveClassDesc();

					// Equality uses only the bytes and the large flag. The description, which
					// notes that only the first 10000 entries of a large array were compared, is
					// taken from the first array in each set.
					ArrayKey arrayKey = new ArrayKey(arrayValues.toByteArray(),
						arrayElement.isLarge(), (arrayElement.isLarge() ? "first 10000 entries of " : "") +
						arrayElement.getClassName() + " with size " + arrayElement.getSize());

					IntList list = arrays.get(arrayKey);
					if (list == null)
					{
						list = new IntArrayList();
						arrays.put(arrayKey, list);
					}

					list.add(integer);
				}
			}

			Iterator<Map.Entry<ArrayKey, IntList>> iterator2 = arrays.entrySet().iterator();
			while (iterator2.hasNext())
			{
				Map.Entry<ArrayKey, IntList> next = iterator2.next();
				IntList integers = next.getValue();
				// Only exact copies seen at least twice become a row; each row gets its own
				// temporary pool of the matching records.
				if (integers.size() > 1)
				{
					DataPool dataPool = analysis.createTempDataSet(false);
					IntIterator intIterator2 = integers.iterator();
					while (intIterator2.hasNext())
					{
						int n = intIterator2.nextInt();
						dataPool.addInfo(analysis.getRecord(n), n);
					}
					result.addRow(next.getKey().description, dataPool);
				}
			}
		}

		if (result.getRows().isEmpty())
			result.setMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.with.minimum.size.1", typeReference.getTypeName(), minSize));
		// More than 500 candidate groups means the lower-ranked ones were never examined.
		result.setTruncated(entries.size() > 500);
		result.getRows().sort(ErrorResult.ROW_COMPARATOR);
		result.addColumn(CoreMessages.getString("duplicate.arrays.column"));
		return result;
	}

	/**
	 * A first-pass bucket is identified by checksum and cost only. instanceIds is left out of
	 * equals and hashCode, so ids can be added after the group is stored in the map without
	 * breaking lookups.
	 */
	private static class ArrayGroup implements Comparable
	{
		int checksum, cost;
		IntList instanceIds = new IntArrayList(1);

		private ArrayGroup(int checksum, long objectSize)
		{
			this.checksum = checksum;
			// The cost comes from IdEncoder.encode applied to the array size and the pointer size.
			this.cost = IdEncoder.encode(objectSize, AbstractHeapAnalysis.pointerSize);
		}

		public ArrayGroup()
		{
		}

		public ArrayGroup init(int checksum, long objectSize)
		{
			this.checksum = checksum;
			this.cost = IdEncoder.encode(objectSize, AbstractHeapAnalysis.pointerSize);
			return this;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ArrayGroup that = (ArrayGroup) o;

			if (checksum != that.checksum) return false;
			if (cost != that.cost) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = checksum;
			result = 31 * result + cost;
			return result;
		}

		public void addId(int id)
		{
			instanceIds.add(id);
		}

		public int compareSavings(ArrayGroup other)
		{
			// With A at cost 10 and 3 ids (30) and B at cost 20 and 2 ids (40), compareSavings(A,
			// B) gives 40 - 30 = 10, which is positive, so A sorts after B.
			return other.cost * other.instanceIds.size() - cost * instanceIds.size();
		}

		@Override
		public int compareTo(Object o)
		{
			return compareSavings((ArrayGroup) o);
		}
	}

	/**
	 * Exact-content key for the second pass, holding the written element bytes and whether the
	 * array is large; the description is carried along but not compared.
	 */
	private static class ArrayKey
	{
		private byte[] data;
		private boolean truncated;
		String description;

		private ArrayKey(byte[] data, boolean truncated, String description)
		{
			this.data = data;
			this.truncated = truncated;
			this.description = description;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ArrayKey that = (ArrayKey) o;

			if (truncated != that.truncated) return false;
			if (!Arrays.equals(data, that.data)) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = data != null ? Arrays.hashCode(data) : 0;
			result = 31 * result + (truncated ? 1 : 0);
			return result;
		}
	}
}

/*
 * Finds java.lang.String instances with identical text and reports each set as a row with its
 * length and total size. The String's fields are read by positions from the string data provider,
 * and one of three layouts is chosen. The first has count and offset fields, the second has count
 * only with a sign bit marking non-compact strings, and the third has neither, so the length comes
 * from the value array and an optional coder field. recordDuplicate checksums the characters and
 * buckets strings by checksum, requested length, mode and written length. At most 500 buckets,
 * ranked by length times count, are then read back as real strings and grouped exactly. Progress
 * runs from 0 to 50 in the checksum pass and from 50 to 100 in the text pass.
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
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.e.dominator.InstanceItem;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Adler32;

public class DuplicateStringFinder
{
	private AbstractHeapAnalysis analysis;

	public DuplicateStringFinder(AbstractHeapAnalysis analysis)
	{
		this.analysis = analysis;
	}

	public ProfilingData findDuplicateStrings(DataPool pool, int minLength) throws IOException
	{
		if (!analysis.hasPrimitiveData())
			return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));

		// Field positions of the String class; -1 marks a field the class does not have.
		int offsetIndex = analysis.getStringDataProvider().getOffsetIndex();
		int valueIndex = analysis.getStringDataProvider().getValueIndex();
		int lengthIndex = analysis.getStringDataProvider().getCountIndex();
		int coderIndex = analysis.getStringDataProvider().getCoderIndex();
		boolean compact = analysis.getStringDataProvider().isCompactStrings();

		// Without a value field there is nothing to read characters from.
		if (analysis.getStringDataProvider().getValueIndex() == -1)
			return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.did.not.recognize.string.class"));

		ChecksumOutputStream faces = new ChecksumOutputStream(
			new NullOutputStream(), new Adler32());

		IndexWriter indexWriter = new IndexWriter(faces, analysis.
			getFormatVersion());
		Map<PrimitiveGroup, PrimitiveGroup> groupMap = new HashMap<>();
		PrimitiveGroup searchKey = new PrimitiveGroup();

		int total = pool.objectCount();
		long column = 0;
		IntIterator idIterator = pool.objectIterator();
		while (idIterator.hasNext())
		{
			analysis.updateProgress(ProgressState.CREATING_DATA_SET, 50 * ++column / total);

			int index = idIterator.nextInt();
			HeapRecord heapRecord = analysis.getRecord(index);
			AbstractBuffer abstractBuffer = analysis.getHeapReader();
			if ((heapRecord.getType() == HeapItemType.INSTANCE) && (
				heapRecord.getClassDesc() != null) && (
				heapRecord.getClassDesc().getClassName().equals("java.lang.String")))
			{
				int start;
				int resultLength;
				// Layout with count and offset: the text is elements offset through offset + count
				// - 1 of the value array, written with mode -1.
				if (lengthIndex > -1 && offsetIndex > -1)
				{
					InstanceItem instanceItem = (InstanceItem) analysis.getFullItem(index, true);
					// The count is read first so strings shorter than minLength skip the other
					// field reads.
					resultLength = (Integer) instanceItem.getValues(abstractBuffer).get(lengthIndex);
					if (resultLength >= minLength)
					{
						start = ((Integer) instanceItem.getValues(abstractBuffer).get(offsetIndex)).intValue();
						// The value reference comes back as a Long and is narrowed to an int
						// object id; an id of -1 is skipped.
						int arrayId = ((Long) instanceItem.getValues(abstractBuffer).get(valueIndex)).intValue();
						if (arrayId != -1)
						{
							ArrayElement arrayElement = (ArrayElement) analysis.getHeapItem(arrayId);
							if (arrayElement != null)
								recordDuplicate(faces, indexWriter, groupMap, searchKey, index, resultLength, start,
									(byte) -1, arrayElement);
						}
					}
				}
				else if (lengthIndex > -1)
				{
					InstanceItem instanceItem = (InstanceItem) analysis.getFullItem(index, true);
					resultLength = (Integer) instanceItem.getValues(abstractBuffer).get(lengthIndex);
					// A negative length marks a string that is not compact
					boolean isCompact = (compact) && (resultLength >= 0);
					if (resultLength < 0)
						resultLength &= Integer.MAX_VALUE;
					if (resultLength >= minLength)
					{
						int arrayId = ((Long) instanceItem.getValues(abstractBuffer).get(valueIndex)).intValue();
						if (arrayId != -1)
						{
							ArrayElement arrayElement = (ArrayElement) analysis.getHeapItem(arrayId);
							if (arrayElement != null)
								recordDuplicate(faces, indexWriter, groupMap, searchKey, index, resultLength, 0,
									isCompact ? (byte) -3 : (byte) -1, arrayElement);
						}
					}
				}
				else
				{
					// Without a length field the length is taken from the value array
					int arrayId;
					byte coder;
					// The coder comes from the instance when that field exists; otherwise the
					// provider locates the value array and the coder stays -1.
					if (coderIndex > -1)
					{
						InstanceItem instanceItem = (InstanceItem) analysis.getFullItem(index, true);
						arrayId = ((Long) instanceItem.getValues(abstractBuffer).get(valueIndex)).intValue();
						coder = (Byte) instanceItem.getValues(abstractBuffer).get(coderIndex);
					}
					else
					{
						arrayId = analysis.getStringDataProvider().findValueAddress(index);
						coder = -1;
					}
					if (arrayId != -1)
					{
						// The pattern match also skips ids that do not resolve to an array
						// element.
						if (analysis.getHeapItem(arrayId) instanceof ArrayElement arrayElement)
						{
							int actualLength = arrayElement.getLength();
							// With coder 1 each character takes two array elements, so a
							// 10-element array counts as 5 characters against minLength. The full
							// element count is still passed on as the length.
							if (coder == 1)
								actualLength /= 2;

							if (actualLength >= minLength)
								recordDuplicate(faces, indexWriter, groupMap, searchKey, index,
									arrayElement.getLength(), 0, coder, arrayElement);
						}
					}
				}
			}
		}

		List<PrimitiveGroup> entries = new ArrayList<>();
		Iterator<PrimitiveGroup> entryIter = groupMap.values().iterator();
		while (entryIter.hasNext())
		{
			PrimitiveGroup next;
			if ((next = entryIter.next()).instanceIds.size() > 1)
				entries.add(next);
		}

		entryIter = null;
		Collections.sort(entries);
		int i = 0;
		long processed = 0;

		// i counts the strings in the first 500 groups and serves as the second pass's progress
		// denominator.
		for (int i1 = 0; i1 < entries.size() && i1 < 500; i1++)
		{
			PrimitiveGroup primitiveGroup = entries.get(i1);
			i += primitiveGroup.instanceIds.size();
		}

		ErrorResult result = new ErrorResult();
		result.setColumns(new ErrorResult.Column[] {
			new ErrorResult.Column(CoreMessages.getString("total.size.column"), true)
		});
		for (int i1 = 0; i1 < entries.size() && i1 < 500; i1++)
		{
			PrimitiveGroup primitiveGroup = entries.get(i1);
			if (primitiveGroup.instanceIds.size() <= 1)
				continue;

			Map<StringKey, IntList> arrays = new HashMap<>();

			IntIterator intIterator = primitiveGroup.instanceIds.iterator();
			while (intIterator.hasNext())
			{
				analysis.updateProgress(ProgressState.CREATING_DATA_SET, 50 * ++processed / i + 50);

				int integer = intIterator.nextInt();
				// The text is rebuilt from the instance using the group's written length and mode,
				// so strings that were cut short read back only the part that was checksummed.
				String string = analysis.getStringDataProvider().readStringAt(integer, primitiveGroup.resultLength, primitiveGroup.mode);
				// The limit from savings() keeps full and cut-short readings of the same text
				// apart.
				StringKey stringKey = new StringKey(string, primitiveGroup.savings());

				IntList list = arrays.get(stringKey);
				if (list == null)
				{
					list = new IntArrayList();
					arrays.put(stringKey, list);
				}

				list.add(integer);
			}

			for (Map.Entry<StringKey, IntList> stringKeyIntListEntry : arrays.entrySet())
			{
				IntList integers = stringKeyIntListEntry.getValue();
				if (integers.size() > 1)
				{
					DataPool dataPool = analysis.createTempDataSet(false);
					IntIterator intIterator2 = integers.iterator();
					while (intIterator2.hasNext())
					{
						int n = intIterator2.nextInt();
						dataPool.addInfo(analysis.getRecord(n), n);
					}
					ErrorResult.Row row = result.addRow(stringKeyIntListEntry.getKey().describe(), dataPool);
					// The row length is the length of the described text, including any "first N
					// chars of" prefix. The total size is that length times the number of copies,
					// computed in long: "abc" in 4 instances gives 3 and 12.
					int length = stringKeyIntListEntry.getKey().describe().length();
					row.setLength(length);
					row.setTotalSize(1L *length * dataPool.objectCount());

				}
			}
		}


		if (result.getRows().isEmpty())
			result.setMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.strings"));
		// More than 500 candidate groups means the lower-ranked ones were never examined.
		result.setTruncated(entries.size() > 500);
		// Rows are ordered by instance count times total size, largest first.
		result.getRows().sort(
			(row1, row2) -> Integer.compare(row2.getPool().objectCount()*
			(int)row2.getTotalSize(),row1.getPool().objectCount()*
			(int)row1.getTotalSize()));
		result.addColumns(CoreMessages.getString("duplicate.string.column"), CoreMessages.getString("string.length.column"), false);
		return result;
	}

	/**
	 * Writes up to length elements from start through the checksum stream and files the string
	 * under a group. For mode -3 it writes ceil(length / 2) elements: length 7 gives 3 + 1 = 4. If
	 * only 3 are written, the result length is 6, not 7. For other modes the result length is
	 * simply the element count the write reports.
	 */
	private void recordDuplicate(ChecksumOutputStream checksumFaces, IndexWriter indexWriter, Map<PrimitiveGroup, PrimitiveGroup> groupMap, PrimitiveGroup searchKey, int index, int length, int start, byte coder, ArrayElement arrayElement) throws IOException
	{
		checksumFaces.reset();
		int resultLength;
		if (coder == -3)
		{
			// In compact mode one array element holds two characters
			int nInBytes = (length / 2 + length % 2);
			int actualStringLength = (int) arrayElement.writeElements(analysis.getHeapReader(), indexWriter, start, nInBytes);
			if (actualStringLength == nInBytes)
				resultLength = length;
			else
				resultLength = actualStringLength * 2;
		}
		else
			resultLength = (int) arrayElement.writeElements(analysis.getHeapReader(), indexWriter, start, length);

		int lastPosition = (int) checksumFaces.getChecksum();
		// The reused search key is only read by the map, never stored; a fresh group is created
		// for the first string of each bucket.
		PrimitiveGroup key = groupMap.get(searchKey.reset(lastPosition, length, coder, resultLength));
		if (key == null)
		{
			key = new PrimitiveGroup(lastPosition, length, coder, resultLength);
			groupMap.put(key, key);
		}
		key.addId(index);
	}

	/**
	 * A first-pass bucket keyed by all four fields. address holds the checksum passed in by
	 * recordDuplicate, and instanceIds is left out of equals and hashCode.
	 */
	private static class PrimitiveGroup implements Comparable
	{
		int address, originalLength;
		private int resultLength;
		IntList instanceIds = new IntArrayList(1);
		byte mode;

		private PrimitiveGroup(int address, int objectSize, byte mode, int resultLength)
		{
			this.address = address;
			this.originalLength = objectSize;
			this.mode = mode;
			this.resultLength = resultLength;
		}

		public PrimitiveGroup()
		{
		}

		public PrimitiveGroup reset(int address, int objectSize, byte mode, int resultLength)
		{
			this.address = address;
			this.originalLength = objectSize;
			this.mode = mode;
			this.resultLength = resultLength;
			return this;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PrimitiveGroup that = (PrimitiveGroup) o;

			if (address != that.address) return false;
			if (originalLength != that.originalLength) return false;
			if (mode != that.mode) return false;
			if (resultLength != that.resultLength) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = address;
			result = 31 * result + originalLength;
			result = 31 * result + (int) mode;
			result = 31 * result + resultLength;
			return result;
		}

		public void addId(int id)
		{
			instanceIds.add(id);
		}

		public int compareSavings(PrimitiveGroup other)
		{
			// Sorts descending by requested length times instance count.
			return other.originalLength * other.instanceIds.size() - originalLength * instanceIds.size();
		}

		/**
		 * Returns -1 when the written length equals the requested length, meaning the whole string
		 * was checksummed. Otherwise it returns the written count, halved for modes other than -1,
		 * 0 and -3: with coder 1 and 20 written elements it gives 10.
		 */
		public int savings()
		{
			if (resultLength != originalLength)
			{
				if (mode != -1 && mode != 0 && mode != -3)
					return resultLength / 2;
				else
					return resultLength;
			}
			else
				return -1;
		}

		@Override
		public int compareTo(Object o)
		{
			return compareSavings((PrimitiveGroup) o);
		}
	}

	/**
	 * Exact-text key for the second pass; limit is -1 for a full string, or the character count
	 * that was read.
	 */
	private static class StringKey
	{
		private String value;
		private int limit;

		private StringKey(String value, int limit)
		{
			this.value = value;
			this.limit = limit;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StringKey stringKey = (StringKey) o;

			if (limit != stringKey.limit) return false;
			if (!Objects.equals(value, stringKey.value)) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = value != null ? value.hashCode() : 0;
			result = 31 * result + limit;
			return result;
		}

		/**
		 * A limit of 5 on "hello" gives: first 5 chars of "hello".
		 */
		public String describe()
		{
			if (limit == -1)
				return value;
			else
				return "first " + limit + " chars of \"" + value + "\"";
		}
	}
}

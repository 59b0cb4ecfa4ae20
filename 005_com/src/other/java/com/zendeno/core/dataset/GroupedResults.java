/*
 * Collects heap objects into pages keyed by a grouping value and turns the groups into a result
 * collection. Objects are added by id or with an already read entry; groupFor creates a page the
 * first time a key appears. Three conversions differ in order and filtering: map order reversed,
 * an explicit comparator, or a count threshold with a fixed sort and a cap. isBelowThreshold lets
 * callers detect an empty outcome before converting.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.HeapEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupedResults<T>
{
	/**
	 * Default labeling uses the key's toString; subclasses override label for custom text.
	 */
	public static class Labeler<T>
	{
		public String label(T key)
		{
			return key.toString();
		}
	}

	/**
	 * A TreeMap without a comparator orders keys naturally, so keys must be mutually comparable
	 * unless a different map is passed to the constructor.
	 */
	private Map<T, ObjectPage> groups = new TreeMap<T, ObjectPage>();
	private HeapAnalysis snapshot;
	/**
	 * Stays 0 unless the threshold constructor is used, and then every group passes the count test
	 * in toPrefixedResult.
	 */
	private int threshold;

	public GroupedResults(HeapAnalysis heapSnapshot)
	{
		snapshot = heapSnapshot;
	}

	public GroupedResults(HeapAnalysis heapSnapshot,
			Map<T, ObjectPage> existingGroups)
	{
		snapshot = heapSnapshot;
		groups = existingGroups;
	}

	public GroupedResults(HeapAnalysis heapSnapshot, int thresholdCount)
	{
		snapshot = heapSnapshot;
		threshold = thresholdCount;
	}

	public void addObject(int index, T key) throws IOException
	{
		HeapEntry objectInfo = snapshot.readHeapItem(index);
		addEntry(objectInfo, index, key);
	}

	public void addEntry(ObjectInfo item, int index, T key)
	{
		ObjectPage group = groupFor(key);
		group.addPageFrom(item, index);
	}

	public HeapDumpSetCollection toResult(String groupsColumn)
	{
		return toResult(new Labeler<T>(), groupsColumn);
	}

	/**
	 * Entries are added in map iteration order and then reversed, so with the default TreeMap keys
	 * 1, 2, 3 come out as 3, 2, 1.
	 */
	public HeapDumpSetCollection toResult(Labeler<T> labeler,
			String groupsColumn)
	{
		HeapDumpSetCollection result = new HeapDumpSetCollection();
		for (Map.Entry<T, ObjectPage> entry : groups.entrySet())
		{
			T key = entry.getKey();
			ObjectPage group = entry.getValue();
			result.addEntry(labeler.label(key), group);
		}

		Collections.reverse(result.getEntries());
		result.setGroupsColumn(groupsColumn);

		return result;
	}

	/**
	 * Order comes only from the comparator; unlike toResult, nothing is reversed afterwards.
	 */
	public HeapDumpSetCollection toSortedResult(Labeler<T> labeler,
			Comparator<Map.Entry<T, ObjectPage>> comparator, String groupsColumn)
	{
		List<Map.Entry<T, ObjectPage>> sorted = new ArrayList<>(groups.entrySet());
		sorted.sort(comparator);

		HeapDumpSetCollection result = new HeapDumpSetCollection();
		for (Map.Entry<T, ObjectPage> entry : sorted)
		{
			T key = entry.getKey();
			ObjectPage group = entry.getValue();
			result.addEntry(labeler.label(key), group);
		}

		result.setGroupsColumn(groupsColumn);

		return result;
	}

	/**
	 * Drops groups with fewer than threshold objects, labels the rest as prefix plus key, sorts
	 * them with ENTRY_ORDER and keeps the first 500, marking the result as capped when more
	 * existed.
	 */
	public HeapDumpSetCollection toPrefixedResult(String groupPrefix,
			String groupsColumn)
	{
		HeapDumpSetCollection result = new HeapDumpSetCollection();
		for (Map.Entry<T, ObjectPage> entry : groups.entrySet())
		{
			T key = entry.getKey();
			ObjectPage group = entry.getValue();
			if (group.getCount() >= threshold)
			{
				result.addEntry(groupPrefix + key, group);
			}
		}

		result.getEntries().sort(HeapDumpSetCollection.ENTRY_ORDER);
		if (result.getEntries().size() > 500)
		{
			ArrayList copy = new ArrayList(
					result.getEntries().subList(0, 500));
			result.setEntries(copy);
			result.setCapped(true);
		}

		result.setGroupsColumn(groupsColumn);

		return result;
	}

	private ObjectPage groupFor(T key)
	{
		ObjectPage group = groups.get(key);
		if (group == null)
		{
			group = snapshot.createResultSet(false);
			groups.put(key, group);
		}
		return group;
	}

	/**
	 * With a threshold above 1 this is true when no group reaches it, e.g. threshold 2 and all
	 * groups of size 1; otherwise it is true only when there are no groups.
	 */
	public boolean isBelowThreshold()
	{
		if (threshold > 1)
		{
			for (ObjectPage result : groups.values())
			{
				if (result.getCount() >= threshold)
				{
					return false;
				}
			}
			return true;
		}
		return groups.isEmpty();
	}
}

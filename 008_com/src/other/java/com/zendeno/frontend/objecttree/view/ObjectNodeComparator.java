package com.zendeno.frontend.objecttree.view;

import com.zendeno.core.model.HeapItemDump;

import java.util.Comparator;

/**
 * Orders object nodes by the view's sort column and direction, both read at each comparison:
 * column 0 sorts class names alphabetically, column 1 puts larger retained sizes first, and any
 * other column ties.
 */
public class ObjectNodeComparator implements Comparator<AbstractObjectNode>
{
	private AbstractObjectTreeView sortOptions;

	public ObjectNodeComparator(AbstractObjectTreeView sortOptions)
	{
		this.sortOptions = sortOptions;
	}

	@Override
	public final int compare(AbstractObjectNode o1, AbstractObjectNode o2)
	{
		HeapItemDump item1 = o1.getHeapObject();
		HeapItemDump item2 = o2.getHeapObject();
		// Reversed order negates the result, so for sizes 10 and 20 the normal result is 1,
		// putting 20 first, and reversed gives -1.
		int direction = sortOptions.isSortReversed() ? -1 : 1;
		return direction * compareByField(item1, item2, sortOptions.getSortColumn());
	}

	protected int compareByField(HeapItemDump item1, HeapItemDump item2, int field)
	{
		switch (field)
		{
			case 0:
				return item1.getClassName().compareTo(item2.getClassName());
			case 1:
				return compareSizes(item1.getRetainedSize(), item2.getRetainedSize());
			default:
				return 0;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is identity, so two comparators over the same view are still unequal.
		return obj == this;
	}

	/**
	 * Descending order: a larger first value returns -1 and sorts first.
	 */
	protected int compareSizes(long n1, long n2)
	{
		if (n1 > n2)
			return -1;
		if (n1 < n2)
			return 1;
		return 0;
	}

	protected int compareInts(int n1, int n2)
	{
		if (n1 > n2)
			return -1;
		if (n1 < n2)
			return 1;
		return 0;
	}
}

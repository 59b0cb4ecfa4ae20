/*
 * Sorts the biggest-objects table, putting larger counts first in column 2 and passing every other
 * column to the inherited comparator.
 */
package com.zendeno.frontend.biggestobjects;

import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.heapwalker.tree.ObjectComparator;

public class BiggestObjectsComparator extends ObjectComparator
{
	public BiggestObjectsComparator(BiggestObjectsView2 owner)
	{
		super(owner);

	}

	@Override
	protected int compareByColumn(HeapItem first, HeapItem second, int column)
	{
		switch(column)
		{
			case 2:
				// The arguments are swapped to get descending order: counts 5 and 3 give
				// Integer.compare(3, 5) = -1, so the 5 sorts first.
				return Integer.compare(countOf(second), countOf(first));
			default:
				return super.compareByColumn(first, second, column);
		}
	}

	private int countOf(HeapItem object)
	{
		return object instanceof Sourced ? ((Sourced) object).getId() : 0;
	}
}

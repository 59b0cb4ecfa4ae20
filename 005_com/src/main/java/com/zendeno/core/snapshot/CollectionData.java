/*
 * Holds a collection of heap entries plus two flags, or an error. The error path still keeps the
 * first flag and supplies an empty collection.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapEntry;

import java.util.Collection;
import java.util.Collections;

public class CollectionData extends NoDataRecord
{
	private Collection<HeapEntry> items;
	private boolean flagB;
	private boolean flagC;

	public CollectionData(Collection<HeapEntry> items, boolean flagB, boolean flagC)
	{
		this.items = items;
		this.flagB = flagB;
		this.flagC = flagC;
	}

	/**
	 * The second flag is not set on this path, so it reads false. The collection is an empty
	 * immutable list rather than null.
	 */
	public CollectionData(Throwable throwable, boolean flagB)
	{
		super(throwable);
		this.flagB = flagB;
		items = Collections.emptyList();
	}

	public Collection<HeapEntry> getItems()
	{
		return items;
	}

	public boolean isFlagB()
	{
		return flagB;
	}

	public boolean isFlagC()
	{
		return flagC;
	}

}

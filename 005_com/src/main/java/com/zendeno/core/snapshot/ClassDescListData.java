/*
 * Base for results that carry a list of heap items, with an error-only constructor. That
 * constructor substitutes an empty list so readers can iterate without a null check.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapItem;

import java.util.Collections;
import java.util.List;

public abstract class ClassDescListData extends NoDataRecord
{
	private List<HeapItem> classDescs;

	public ClassDescListData(List<HeapItem> classDescs)
	{
		this.classDescs = classDescs;
	}

	protected ClassDescListData(Throwable throwable)
	{
		super(throwable);
		classDescs = Collections.emptyList();
	}

	/**
	 * Returns the list given to the constructor as is, with no copy. After an error it is an empty
	 * immutable list.
	 */
	public List<HeapItem> getDepth()
	{
		return classDescs;
	}
}

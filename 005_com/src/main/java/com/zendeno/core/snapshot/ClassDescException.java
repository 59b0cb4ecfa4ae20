/*
 * Carries one heap item describing a class, or the throwable that stopped it from being obtained.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapItem;

public class ClassDescException extends NoDataRecord
{
	private HeapItem classDesc;

	public ClassDescException(HeapItem classDesc)
	{
		this.classDesc = classDesc;
	}

	/**
	 * On this path the class description stays null, so callers must check for an error before
	 * using getClassDesc.
	 */
	public ClassDescException(Throwable throwable)
	{
		super(throwable);
	}

	public HeapItem getClassDesc()
	{
		return classDesc;
	}
}

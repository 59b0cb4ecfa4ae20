/*
 * Holds one string result, or the error that prevented it.
 */
package com.zendeno.core.snapshot;

public class StringData extends NoDataRecord
{
	private final String value;

	public StringData(String value)
	{
		this.value = value;
	}

	/**
	 * The value is null on this path.
	 */
	public StringData(Throwable throwable)
	{
		super(throwable);
		this.value = null;
	}

	public String getValue()
	{
		return value;
	}
}

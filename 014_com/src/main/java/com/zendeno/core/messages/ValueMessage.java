/*
 * Request carrying an id and a single long value, read through getValue.
 */
package com.zendeno.core.messages;

public class ValueMessage extends BaseRequest
{

	private long value;

	public ValueMessage(int id, long value)
	{
		super(id);
		this.value = value;
	}

	public long getValue()
	{
		return value;
	}

}

/*
 * Holds one histogram interval as a long start and end, plus a public count that code outside the
 * class writes directly; toString prints all three values.
 */
package com.zendeno.frontend.d.b.charts;

public class Bin
{
	
	long start;
	long end;
	/**
	 * Starts at 0; there is no setter, so callers assign this field themselves.
	 */
	public int count;
	
	public Bin(long start, long end)
	{
		this.start = start;
		this.end = end;
	}

	/**
	 * @return Returns the end.
	 */
	public long getEnd()
	{
		return end;
	}
	
	/**
	 * @return Returns the start.
	 */
	public long getStart()
	{
		return start;
	}
	
	@Override
	public String toString()
	{

		StringBuffer buff = new StringBuffer();
		buff.append("Bin");
		buff.append(": start ");
		buff.append(start);
		
		buff.append(" end ");
		buff.append(end);
		
		buff.append(" count ");
		buff.append(count);
		
		return buff.toString();
	}
}

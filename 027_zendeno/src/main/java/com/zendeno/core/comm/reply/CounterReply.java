/*
 * Holds a count with a start and end time, filled either by the constructor or by read, which
 * takes one int and two longs after the inherited response fields. It reports itself as neither
 * live nor summary.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;

import java.io.IOException;

public class CounterReply extends Response
{
	private int count;
	private long startTime;
	private long endTime;

	public CounterReply(int count, long startTime, long endTime)
	{
		this.count = count;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public CounterReply()
	{
	}

	public int getCount()
	{
		return count;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		count = input.readInt();
		startTime = input.readLong();
		endTime = input.readLong();
	}

	public boolean isSummary()
	{
		return false;
	}

	public boolean isLive()
	{
		return false;
	}
}

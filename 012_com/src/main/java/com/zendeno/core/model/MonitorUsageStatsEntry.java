/*
 * Holds usage statistics for one named item: a usage count, a total time, a maximum usage and a
 * maximum time. Two readers fill the same five fields from different stream layouts. isUnused
 * flags entries whose usage count and maximum usage are both zero.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class MonitorUsageStatsEntry implements Streamable
{
	private String name;
	private int usageCount;
	private long totalTime;
	private int maxUsage;
	private long maxTime;

	public String getName()
	{
		return name;
	}

	public int getUsageCount()
	{
		return usageCount;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	public int getMaxUsage()
	{
		return maxUsage;
	}

	public long getMaxTime()
	{
		return maxTime;
	}

	public void readFrom(DataReader r) throws IOException
	{
		// Fields arrive in this fixed order, and the trailing values must still be consumed so
		// that the next read starts after this entry.
		name = r.readUTF();
		usageCount = r.readInt();
		totalTime = r.readLong();
		maxUsage = r.readInt();
		maxTime = r.readLong();
		// the last two values are read but not kept
		r.readInt();
		r.readLong();
	}

	/**
	 * The agent protocol's form: after the five values an int and two longs are consumed and
	 * dropped.
	 */
	public void readFrom(com.zendeno.agent.serial.DataReader r, int version) throws IOException
	{
		name = r.readUTF();
		usageCount = r.readInt();
		totalTime = r.readLong();
		maxUsage = r.readInt();
		maxTime = r.readLong();
		r.readInt();
		r.readLong();
		r.readLong();
	}

	public boolean isUnused()
	{
		// An entry with a nonzero total or maximum time but zero counts still reports as unused.
		return usageCount == 0 && maxUsage == 0;
	}

	public void writeTo(DataWriter dataWriter) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		return "MonitorUsageStatsEntry (" + name + ")";
	}
}

/*
 * Reads metric sets, each preceded by a boolean, after the inherited response fields, and keeps
 * only those that report themselves valid. Each set is read in full, so the stream stays in step.
 * The list is created once per object, so a second read appends to it.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.MetricSet;

import java.io.IOException;
import java.util.ArrayList;

public class ThreadListReply extends Response
{
	private ArrayList<MetricSet> threads = new ArrayList<MetricSet>();

	public ArrayList<MetricSet> getThreads()
	{
		return threads;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		while (input.readBoolean()) {
			MetricSet metricSet = new MetricSet();
			metricSet.readFrom(input);
			if (metricSet.isValid()) {
				threads.add(metricSet);
			}
		}
	}

	public boolean isLive()
	{
		return true;
	}

	public boolean isSummary()
	{
		return true;
	}
}

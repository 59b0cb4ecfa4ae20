/*
 * Decodes MonitorUsageStatsEntry records after the ProfilingData header, keeping only entries
 * whose isUnused returns false. The list is created in the constructor, so a second read appends
 * to the first.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.MonitorUsageStatsEntry;

import java.io.IOException;
import java.util.ArrayList;

public class FilteredEntryList extends ProfilingData
{
	private ArrayList items;

	public FilteredEntryList()
	{
		items = new ArrayList();
	}

	public ArrayList getItems()
	{
		return items;
	}

	@Override
	public void read(DataReader reader, int agentVersion) throws IOException
	{
		super.read(reader, agentVersion);
		// Each entry is preceded by true and a false ends the sequence; dropped entries are still
		// read so the stream stays aligned.
		while (reader.readBoolean())
		{
			MonitorUsageStatsEntry entry = new MonitorUsageStatsEntry();
			entry.readFrom(reader, agentVersion);
			if (!entry.isUnused())
			{
				items.add(entry);
			}
		}
	}

	@Override
	public boolean isBlocking()
	{
		return false;
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}
}

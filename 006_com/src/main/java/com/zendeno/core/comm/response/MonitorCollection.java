/*
 * Reads MonitorRecord entries from a boolean-prefixed stream into a list capped at
 * maxMonitorEntries. Every record is decoded with a store and an index map owned by this instance,
 * so they persist across reads and across the readEntries calls subclasses such as MonitorInfo
 * make.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.cache.StoreFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorCollection extends ProfilingData
{
	protected ArrayList items;
	private StoreBase elementDecoder = StoreFactory.createStore(8);
	private Map indexMap = new HashMap();
	/**
	 * Configurable through the zendeno.maxMonitorEntries system property, default 500000.
	 */
	private static int maxMonitorEntries;

	static
	{
		// Integer.getInteger returns 500000 when the property is absent or not a valid integer;
		// the value is fixed at class load.
		maxMonitorEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);
	}

	public MonitorCollection()
	{
	}

	public ArrayList getItems()
	{
		return items;
	}

	@Override
	public void read(DataReader reader, int agentVersion) throws IOException
	{
		super.read(reader, agentVersion);
		this.items = new ArrayList();
		readEntries(reader, items);
	}

	protected final void readEntries(DataReader reader, List list) throws IOException
	{
		while (reader.readBoolean())
		{
			MonitorRecord entry = new MonitorRecord();
			entry.read(reader, elementDecoder, indexMap);
			// Entries past the cap are still read so the stream stays in step, but they are
			// dropped.
			if (list.size() < maxMonitorEntries)
			{
				list.add(entry);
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
		return false;
	}

	@Override
	public boolean isStreamed()
	{
		return true;
	}
}

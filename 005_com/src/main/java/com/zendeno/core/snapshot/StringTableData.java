package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.util.collection.map.Cache;
import com.zendeno.core.util.collection.map.NodeMap;

import java.io.IOException;

public class StringTableData extends ProfilingData
{
	private Cache<String> stringTable = new NodeMap<>();

	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		while (event.readBoolean())
		{
			long id = event.readLong();
			String string = event.readUTF();
			stringTable.put(id, string);
		}
	}

	public Cache<String> getStringTable()
	{
		return stringTable;
	}

	@Override
	public boolean isRequest()
	{
		return false;
	}

	@Override
	public boolean expectsResponse()
	{
		return false;
	}
}

/*
 * Decodes a table that maps long ids to strings from an agent event.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;

public class StringTableData extends ProfilingData
{
	private Long2ObjectMap<String> stringTable = new Long2ObjectOpenHashMap<>();

	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		// Each pair of a long id and a UTF string follows a true flag, and false ends the table. A
		// repeated id overwrites the earlier string, and calling readData again adds to the same
		// map.
		while (event.readBoolean())
		{
			long id = event.readLong();
			String string = event.readUTF();
			stringTable.put(id, string);
		}
	}

	public Long2ObjectMap<String> getStringTable()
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

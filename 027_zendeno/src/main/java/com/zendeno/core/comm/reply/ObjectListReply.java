/*
 * Reads the inherited root node, then an int count followed by that many id-and-flags records.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.IdAndFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ObjectListReply extends RootNodeReply
{
	private List<IdAndFlags> items;

	public boolean isSummary()
	{
		return true;
	}

	public boolean isLive()
	{
		return true;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);

		int count = input.readInt();
		// A count of zero or less reads no records and leaves items null rather than empty.
		if (count > 0) {
			items = new ArrayList<IdAndFlags>(count);
			for (int i = 0; i < count; i++) {
				IdAndFlags idAndFlags = new IdAndFlags();
				idAndFlags.readFrom(input);
				items.add(idAndFlags);
			}
		}
	}

	public List<IdAndFlags> getItems()
	{
		return items;
	}
}

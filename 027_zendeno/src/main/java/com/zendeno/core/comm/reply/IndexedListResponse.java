package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of int pairs with the width they are grouped by; the histogram of a snapshot's retained
 * sizes sends its buckets this way, a width of 0 meaning one pair per exact value.
 */
public class IndexedListResponse extends Response
{
	private List<IntPair> entries;
	private int groupSize;

	public IndexedListResponse(List<IntPair> entries, int groupSize)
	{
		this.entries = entries;
		this.groupSize = groupSize;
	}

	public IndexedListResponse()
	{
	}

	public List<IntPair> getEntries()
	{
		return entries;
	}

	public int getGroupSize()
	{
		return groupSize;
	}

	/**
	 * The count of pairs, each pair, then the group width.
	 */
	public void read(DataReader input) throws IOException
	{
		super.read(input);
		int count = input.readInt();
		entries = new ArrayList<IntPair>(Math.max(count, 0));
		for (int i = 0; i < count; i++)
		{
			IntPair pair = new IntPair();
			pair.readFrom(input);
			entries.add(pair);
		}
		groupSize = input.readInt();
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

package com.zendeno.core.comm.reply;

import com.zendeno.core.data.HeapItemDump;

import java.util.List;

/**
 * The objects an object dominates, split by retained size: the large ones in full, the small ones
 * only as their count, their summed retained size and the largest of them.
 */
public class SizeReply extends Response
{
	private final List<HeapItemDump> items;
	private final long largestSmall;
	private final long smallSize;
	private final int smallCount;

	public SizeReply(List<HeapItemDump> items, long largestSmall, long smallSize, int smallCount)
	{
		this.items = items;
		this.largestSmall = largestSmall;
		this.smallSize = smallSize;
		this.smallCount = smallCount;
	}

	public List<HeapItemDump> getItems()
	{
		return items;
	}

	public long getLargestSmall()
	{
		return largestSmall;
	}

	public long getSmallSize()
	{
		return smallSize;
	}

	public int getSmallCount()
	{
		return smallCount;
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

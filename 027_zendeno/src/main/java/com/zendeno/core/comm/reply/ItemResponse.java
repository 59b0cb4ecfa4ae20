package com.zendeno.core.comm.reply;

import com.zendeno.core.data.HeapItemDump;

/**
 * The reply carrying one heap object, the dump of a record the heap reader was asked for.
 */
public class ItemResponse extends Response
{
	private final HeapItemDump item;

	public ItemResponse(HeapItemDump item)
	{
		this.item = item;
	}

	public HeapItemDump getItem()
	{
		return item;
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

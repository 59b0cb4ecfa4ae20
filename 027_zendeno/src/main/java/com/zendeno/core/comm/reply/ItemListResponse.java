package com.zendeno.core.comm.reply;

import com.zendeno.core.data.ItemCounter;

import java.util.List;

/**
 * The referrers of a snapshot's objects grouped by the reference they come through, each with
 * its count.
 */
public class ItemListResponse extends Response
{
	private final List<ItemCounter> items;

	public ItemListResponse(List<ItemCounter> items)
	{
		this.items = items;
	}

	public List<ItemCounter> getItems()
	{
		return items;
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

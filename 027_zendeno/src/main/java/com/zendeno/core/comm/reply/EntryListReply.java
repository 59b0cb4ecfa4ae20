/*
 * Wraps a list of heap references handed to the constructor; it adds no read step and reports
 * itself as neither live nor summary.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.data.ExtendedHeapRef;

import java.util.List;

public class EntryListReply extends Response
{
	private List<ExtendedHeapRef> entries;

	public EntryListReply(List<ExtendedHeapRef> entries)
	{
		this.entries = entries;
	}

	public List<ExtendedHeapRef> getEntries()
	{
		return entries;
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

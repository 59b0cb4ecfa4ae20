package com.zendeno.core.comm.reply;

import com.zendeno.core.data.ClassHeapStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes of a snapshot that have instances, each with its instance count and size.
 */
public class ClassListReply extends Response
{
	private final List<ClassHeapStats> entries = new ArrayList<ClassHeapStats>();

	public List<ClassHeapStats> getEntries()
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

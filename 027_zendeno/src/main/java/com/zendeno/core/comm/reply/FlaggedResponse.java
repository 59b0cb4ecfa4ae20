package com.zendeno.core.comm.reply;

import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.util.collections.index.HeapIndex;

/**
 * The reply to a request for one heap object: the object's dump and the class index its class is
 * resolved against.
 */
public class FlaggedResponse extends Response
{
	private HeapItemDump heapItemDump;
	private HeapIndex<ClassData> loadedClasses;

	public FlaggedResponse(HeapItemDump heapItemDump, HeapIndex<ClassData> loadedClasses)
	{
		this.heapItemDump = heapItemDump;
		this.loadedClasses = loadedClasses;
	}

	public FlaggedResponse(HeapIndex<ClassData> loadedClasses)
	{
		this(null, loadedClasses);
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

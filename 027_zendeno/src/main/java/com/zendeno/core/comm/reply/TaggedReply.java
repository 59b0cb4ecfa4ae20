/*
 * Passes a heap item dump and the loaded-class index, or the index alone, to its parent response,
 * and reports itself as neither live nor summary.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.util.collections.index.HeapIndex;

public class TaggedReply extends FlaggedResponse
{
	public TaggedReply(HeapItemDump heapItemDump, HeapIndex<ClassData> loadedClasses)
	{
		super(heapItemDump, loadedClasses);
	}

	public TaggedReply(HeapIndex<ClassData> loadedClasses)
	{
		super(loadedClasses);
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

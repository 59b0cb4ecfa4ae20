/*
 * Carries the status of a request: counts and sizes of live and collected objects, an object id,
 * references, a flag, start and end times and a stack of long values. Values come either from a
 * ReferenceSet through copyFrom or from the stream, where read fills only the stack and the
 * complete flag. The error constructor also marks the reply complete.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.data2.ReferenceSet;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.util.primitive.sets.LongSetView;

import java.io.IOException;

public class StatusReply extends Response
{
	private int invocations;

	private int count;
	private long size;
	private int level;
	private Long objectId;
	private int collectedCount;
	private long collectedSize;
	private HeapObjectRef references;
	private boolean flagged;
	/**
	 * Both times stay at -1 until their setters are called.
	 */
	private long startTime = -1;
	private long endTime = -1;

	private boolean complete;
	private LongSetView stack;
	private Throwable error;

	public StatusReply()
	{
	}

	public StatusReply(boolean complete)
	{
		this.complete = complete;
	}

	/**
	 * A null set leaves every field at its default.
	 */
	public StatusReply(ReferenceSet refSet)
	{
		if (refSet != null) copyFrom(refSet);
	}

	public StatusReply(Throwable error)
	{
		this.error = error;
		complete = true;
	}

	public void copyFrom(ReferenceSet refSet)
	{
		invocations = refSet.getInvocationCount();
		count = refSet.getCount();
		size = refSet.getSize();
		collectedCount = refSet.getCollectedCount();
		collectedSize = refSet.getCollectedSize();
		objectId = refSet.getObjectId();
		flagged = refSet.isFlagged();
		references = refSet.getReferences();
		level = refSet.getLevel();
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public int getInvocationCount()
	{
		return invocations;
	}

	/**
	 * Totals add the live and collected parts; for example, count 3 and collected count 2 give 5.
	 */
	public int getTotalCount()
	{
		return count + collectedCount;
	}

	public long getTotalSize()
	{
		return size + collectedSize;
	}

	public int getCount()
	{
		return count;
	}

	public long getSize()
	{
		return size;
	}

	public int getLevel()
	{
		return level;
	}

	/**
	 * Requires a non-null id, such as one set by copyFrom, because the Long is unboxed for the
	 * compare with zero.
	 */
	public boolean hasObjectId()
	{
		return objectId != 0;
	}

	public Long getObjectId()
	{
		return objectId;
	}

	public int getCollectedCount()
	{
		return collectedCount;
	}

	public long getCollectedSize()
	{
		return collectedSize;
	}

	public boolean hasReferences()
	{
		return references != null;
	}

	public HeapObjectRef getReferences()
	{
		return references;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public Throwable getError()
	{
		return error;
	}

	public LongSetView getStack()
	{
		return stack;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);

		// The stack set is sized from a capacity read first. It is then filled with one long for
		// each preceding boolean that is true, and the complete flag follows the list.
		stack = StoreFactory.create(input.readCapacity());
		while (input.readBoolean()) {
			stack.add(input.readLongValue());
		}
		complete = input.readBoolean();
	}

	public boolean isSummary()
	{
		return false;
	}

	public boolean isLive()
	{
		return true;
	}
}

/*
 * Records one thread's state samples as a timed series, fed from ThreadRecord snapshots through
 * update. Once a sample carries the DEAD code, the thread stays dead, its dead time is recorded,
 * and no later sample counts as a change.
 */
package com.zendeno.core.session;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadState;

import java.io.DataOutput;
import java.io.IOException;

public class ThreadData extends TimedSeries
{
	private ThreadRecord threadInfo;
	private boolean dead;

	public ThreadData(ThreadRecord threadInfo)
	{
		super(threadInfo.getThreadName());
		update(threadInfo);
	}

	public ThreadData(Long threadId)
	{
		this(new ThreadRecord(threadId, "unknown"));
	}
	
	@Override
	public void writeState(DataOutput dataOutput) throws IOException
	{
		dataOutput.writeLong(threadInfo.getThreadId());
		super.writeState(dataOutput);
	}
	
	@Override
	protected boolean isChanged(int v, int lastValue, int numValues)
	{
		if (dead)
		{
			return false;
		}

		if (v == ThreadState.DEAD.getCode())
		{
			dead = true;
			// Dead time is the sample count times 10000, so 12 samples give 120000.
			threadInfo.setDeadTime(numValues * 10000L);
			return false;
		}

		return v != lastValue;
	}

	public synchronized void update(ThreadRecord threadInfo)
	{
		this.threadInfo = threadInfo;

		setLabel(threadInfo.getThreadName());
		
		int[] values = threadInfo.getValues();
		int[] times = threadInfo.getTimes();

		// When the bucket index is above zero and the first incoming value equals bounds()[index -
		// 1], that first sample is skipped.
		int skip = 0;
		int index = findBucket().index();
		if (index > 0 && values.length > 0)
		{
			if (findBucket().bounds()[index - 1] == values[0])
			{
				skip = 1;
			}
		}
		appendSamples(values, times, skip);
	}

	public ThreadRecord getThreadInfo()
	{
		return threadInfo;
	}

	@Override
	protected int interpolate(int index, int[] values, int[] times)
	{
		// A zero at times[index + 2] is handled like a missing third sample. Example: times 0, 10,
		// 12 give gaps 10 and 2, so values[index] is returned.
		if (index <= times.length - 3 && times[index + 2] != 0)
		{
			// pick the value of the shorter adjacent time gap
			int diff1 = times[index + 1] - times[index];
			int diff2 = times[index + 2] - times[index + 1];

			if (diff1 > diff2)
			{
				return values[index];
			}
			else
			{
				return values[index + 1];
			}
		}
		else
		{
			return values[index];
		}
	}
	
	public int findIndex(int key, int[] times, int count)
	{
		int index = SampleSeries.binarySearch(times, key, count);
		
		if (index < 0)
		{
			// A negative search result r becomes -r - 2, so -4 gives 2, and the index is then
			// clamped into 0 to count.
			index = -index - 2;
		}

		return Math.min(Math.max(0, index), count);
	}
}

/*
 * Counts the objects recorded under one call node by allocation time. It also builds a new set
 * holding the objects whose time falls in given ranges. Both methods walk the node's object ids,
 * look up each object's recorder and report percentage progress as they go.
 */
package com.zendeno.core.graph;

import com.zendeno.core.util.collect.ClassIdIterator;
import com.zendeno.core.comm.event.CommEventKind;
import com.zendeno.core.comm.request.heap.AllocationFilter;
import com.zendeno.core.comm.response.ReferrersMessage;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.model.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The histogram computation algorithms.
 */
public class Histogram
{
	private static final int CHUNK_SIZE = 10000;
	private HeapAccess source;	

	public Histogram(HeapAccess source)
	{
		this.source = source;
	}
	
	/**
	 * Creates a histogram reporting the number of objects per allocation time.
	 * @param callId the call node whose objects are counted.
	 */
	public ReferrersMessage buildHistogram(int callId) throws IOException
	{
		CallStats src = source.getCallStats(callId);
		
		List<IntPair> ret = new ArrayList<IntPair>();
		// The first entry always carries the zero-size count at key 0. Allocation times of zero or
		// below are left out of both loops.
		ret.add(new IntPair(0, src.getZeroSizeCount()));

		int totalCount = src.size();
		long objCount = 0;
		
		int chunkSize;
		
		// Above CHUNK_SIZE added objects, times are grouped into equal-width buckets. With a
		// minimum of 100 and a maximum of 50099, chunkSize is 49999 / 10000 + 1 = 5, and a time of
		// 112 goes to bucket 12 / 5 + 1 = 3.
		if (src.getAddedCount() > CHUNK_SIZE)
		{
			// Use an array of buckets
			
			chunkSize = (src.getMaxSize() - src.getMinSize()) / CHUNK_SIZE + 1;
			int[] counts = new int[CHUNK_SIZE];

			// Compute bucketed histogram
			
			for (ClassIdIterator iter = src.cursor(); iter.hasNext(); )
			{
				long objectId = iter.next();
				CallRecorder rec = source.getRecorder((int) objectId);

				// objCount is a long, so multiplying it by 100 cannot overflow int; the quotient
				// is the percentage done.
				source.reportProgress(CommEventKind.COLLECTING_DATA, (++objCount * 100 / totalCount));
				
				int size = rec.getAllocationTime();
				if (size > 0)
					counts[(size - src.getMinSize()) / chunkSize + 1]++;
			}
			
			// Insert results into return buffer
			
			for (int i = 0; i < CHUNK_SIZE; i++)
				if (counts[i] > 0)
					ret.add(new IntPair(src.getMinSize() + i * chunkSize, counts[i]));
		}
		else
		{
			// Use a sorted map
			
			chunkSize = 0;
			// Compute histogram with time as key

			SortedMap<Integer, LongCounter> counts = new TreeMap<Integer, LongCounter>();

			// For fewer objects each distinct time is its own key. The TreeMap keeps keys
			// ascending, and the chunk size sent back is 0.
			for (ClassIdIterator iter = src.cursor(); iter.hasNext(); )
			{
				long objectId = iter.next();
				CallRecorder rec = source.getRecorder((int) objectId);

				source.reportProgress(CommEventKind.COLLECTING_DATA, (++objCount * 100 / totalCount));
				
				int size = rec.getAllocationTime();
				if (size > 0)
				{
					LongCounter counter = counts.get(Integer.valueOf(size));
					if (counter == null)
					{
						// A counter starts at 1 for the first object with a given time; later
						// objects bump its value in place instead of putting a new entry.
						LongCounter newValue = new LongCounter(1L);
						counts.put(Integer.valueOf(size), newValue);
					} else
						counter.value++;
				}
			}
			
			for (Map.Entry<Integer, LongCounter> entry : counts.entrySet())
				ret.add(new IntPair(entry.getKey().intValue(), (int) entry.getValue().value));
		}

		return new ReferrersMessage(ret, chunkSize);
	}

	public CallStats buildFilteredSet(AllocationFilter filter) throws IOException
	{
		CallStats ret = source.newCallStats(false);
		CallStats src = source.getCallStats(filter.getNodeId());
		int totalCount = src.size();
		long objCount = 0;
		
		for (ClassIdIterator iter = src.cursor(); iter.hasNext(); )
		{
			long objectId = iter.next();
			CallRecorder rec = source.getRecorder((int) objectId);
			
			source.reportProgress(CommEventKind.CREATING_DATA_SET, (++objCount * 100 / totalCount));
			
			int time = rec.getAllocationTime();
			// An object is added once for every range containing its time, with both ends
			// inclusive.
			for (IntPair timeRange : filter.getTimeRanges())
				if (time >= timeRange.getFirst() && time <= timeRange.getSecond())
					ret.addObject(rec, (int) objectId);
		}

		return ret;
	}
}

/*
 * Sorts heap objects into buckets by a key that a subclass derives from a numeric value, keeping
 * only values strictly above the threshold. Each bucket is a CallStats created the first time its
 * key is seen. toResult turns every bucket into one row, with the highest key first.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base class helping with accumulating objects into different buckets based on their numeric value.
 */
public abstract class BucketCollector
{
	/**
	 * The TreeMap keeps keys in ascending order, and toResult reverses that into descending row
	 * order.
	 */
	protected SortedMap<Long, CallStats> buckets = new TreeMap<Long, CallStats>();
	private long threshold = 0;
	private HeapAccess heap;
	
	public BucketCollector(long threshold, HeapAccess heap)
	{
		this.threshold = threshold;
		this.heap = heap;
	}

	/**
	 * The object is looked up only after the threshold check, so values at or below the threshold
	 * cost no heap access; add checks the threshold again.
	 */
	public void addIfAbove(int intID, long doubleValue) throws IOException
	{
		if (doubleValue > threshold)
		{
			add(heap.objectAt(intID), intID, doubleValue);
		}
	}

	public void add(CallRecorder recorder, int intId, long doubleValue) {
		if(doubleValue > threshold)
			bucketFor(doubleValue).record(recorder, intId);
	}

	public InspectionResult toResult(String text, String title) {
		InspectionResult result = new InspectionResult();
		
		for (Map.Entry<Long, CallStats> bucket : buckets.entrySet()) {
			result.addRow(groupName(text, bucket.getKey()), bucket.getValue());
		}
		
		// reverse for descending order
		Collections.reverse(result.getRows());
		
		result.setTitle(title);
		return result;
    }

	protected abstract long bucketKey(long rawValue);

	protected abstract String groupName(String bucketName, Long bucketKey);

	private CallStats bucketFor(long rawValue) {
		Long bucketKey = bucketKey(rawValue);
		CallStats stats = buckets.get(bucketKey);
		if(stats == null) {
			stats = heap.newCallStats(false);
			buckets.put(bucketKey, stats);
		}
		return stats;
    }

	public boolean isEmpty() {
		return buckets.isEmpty();
    }
}

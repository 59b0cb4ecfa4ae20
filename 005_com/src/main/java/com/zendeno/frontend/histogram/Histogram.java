/*
 * Counts long values in equal-width buckets whose width doubles whenever the number of buckets
 * would exceed maxBuckets, so the bucket count stays bounded however widely the values spread.
 * Long.MIN_VALUE is tallied separately as out of range. snapshot reports each bucket by its start
 * value, together with the current width and both counts.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.classfile.MutableLong;
import com.zendeno.frontend.histogram.HistogramResult.Bucket;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Histogram {

	public static final int SCALE_FACTOR = 2;
	private long bucketWidth = 1;
	private TreeMap<Long, MutableLong> buckets;
	private int maxBuckets;
	private long count;
	private long outOfRange;

	public Histogram(int maxBuckets) {
		buckets = new TreeMap<>();
		this.maxBuckets = maxBuckets;
	}

	public void add(long value) {
		if (value == Long.MIN_VALUE) {
			outOfRange++;
			return;
		}

		count++;
		long bucket = value / bucketWidth;
		buckets.computeIfAbsent(bucket, key -> new MutableLong(0)).increment();

		// Example with maxBuckets 2: the values 0, 1 and 2 make three width-1 buckets. Doubling to
		// width 2 merges keys 0 and 1 into key 0 and maps key 2 to key 1.
		while (buckets.size() > maxBuckets) {
			doubleBucketWidth();
		}
	}

	public HistogramResult snapshot() {
		List<Bucket> result = buckets.entrySet().stream().map(entry -> new Bucket(entry.getKey() * bucketWidth, entry.getValue().value)).collect(Collectors.toList());
		return new HistogramResult(bucketWidth, result, count, outOfRange);
	}

	private void doubleBucketWidth() {
		bucketWidth *= SCALE_FACTOR;

		TreeMap<Long, MutableLong> combinedBuckets = new TreeMap<>();
		for (Map.Entry<Long, MutableLong> entry : buckets.entrySet()) {
			MutableLong bucket = combinedBuckets.computeIfAbsent(entry.getKey() / SCALE_FACTOR, key -> new MutableLong(0));
			bucket.add(entry.getValue().value);
		}

		buckets = combinedBuckets;
	}
}

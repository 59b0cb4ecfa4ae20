/*
 * Holds a histogram snapshot: the bucket width, the buckets as start value and count, the number
 * of counted values and the number of out-of-range values.
 */
package com.zendeno.frontend.histogram;

import java.util.List;

public class HistogramResult {

	private final long bucketWidth;
	private final List<Bucket> buckets;
	private final long totalCount;
	private final long outOfRange;

	public HistogramResult(long bucketWidth, List<Bucket> buckets, long totalCount, long outOfRange) {
		this.bucketWidth = bucketWidth;
		this.buckets = buckets;
		this.totalCount = totalCount;
		this.outOfRange = outOfRange;
	}

	public long getBucketWidth() {
		return bucketWidth;
	}

	public List<Bucket> getBuckets() {
		return buckets;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public long getOutOfRange() {
		return outOfRange;
	}

	public long getLastStart() {
		// Returns 0 when there are no buckets. Otherwise it returns the last start, which is the
		// largest because snapshot lists buckets in ascending key order.
		return buckets.isEmpty() ? 0 : buckets.get(buckets.size() - 1).getStart();
	}

	public static class Bucket {

		private final long start;
		private final long count;

		public Bucket(long start, long count) {
			this.start = start;
			this.count = count;
		}

		public long getStart() {
			return start;
		}

		public long getCount() {
			return count;
		}
	}
}

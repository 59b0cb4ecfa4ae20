package com.zendeno.core.model;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import com.zendeno.core.util.intset.IntLongSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Contains metric data - timestamps (ms) and values for 1 series of a MetricModel */
public abstract class DataSeries {
	/**
	 * Point cap, read from the system property, default 8000. Reaching it on an append triggers
	 * compaction.
	 */
	private static final int MAX_TELEMETRY_POINTS = Integer.getInteger("zendeno.maxTelemetryPoints", 8000);
	private static final int INITIAL_CAPACITY = 100; // before initial compression

	public static final int MS_PER_SECOND = 1_000;

	/**
	 * Binary search for {@code key} in the sorted {@link IntList}, from index 0 up to index {@code n} inclusive.
	 */
	public static int binarySearchTime(final IntList times, final int key, final int n) {
		int low = 0;
		int high = n;

		while (low <= high) {
			final int mid = (low + high) / 2;
			final int midVal = times.getInt(mid);

			if (midVal < key)
				low = mid + 1;
			else if (midVal > key)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1); // key not found.
	}

	private PointBuffer buffer;

	/**
	 * Subclasses whose storage depends on their own fields must return false from
	 * shouldInitOnCreate and call init themselves, because those fields are still unset here.
	 */
	public DataSeries() {
		if (shouldInitOnCreate()) {
			init();
		}
	}

	/** Control initialization to add in changes to data before initBuffer(). */
	protected boolean shouldInitOnCreate() {
		return true;
	}

	protected void init() {
		initBuffer();
	}

	public PointBuffer getBuffer() {
		return buffer;
	}

	public void reset() {
		initBuffer();
	}

	/**
	 * @param atTimeSeconds time in seconds.
	 */
	public final void addTimedPoint(long timestamp, int atTimeSeconds) {
		// Seconds become milliseconds, so 5 is stored as 5000.
		addSpacedPoint(timestamp, atTimeSeconds * MS_PER_SECOND);
	}

	/*
	 * public methods (to add to telemetry)
	 */
	public void addPoints(LongList points, IntList timestamps, int count) {
		// count is passed on as the point shift, so the first count values are not appended.
		long[] l = new long[points.size()];
		for (int i = 0; i < points.size(); i ++) {
			l[i] = points.getLong(i);
		}

		addLongPointsWithTimesFrom(l, timestamps, count);
	}

	public final void addIntPoint(int count, int timestamp) {
		addIntPoints(new int[]{count}, new int[]{timestamp});
	}

	public final void addIntPoints(int[] array, int[] timestamps) {
		addIntPointsShifted(array, timestamps, 0);
	}
	public final void addIntPointsFrom(int[] array, int[] timestamps, int timeShift) {
		addIntPointsAt(array, timestamps, 0, timeShift);
	}
	public final void addIntPointsShifted(int[] array, int[] timestamps, int pointShift) {
		addIntPointsAt(array, timestamps, pointShift, 0);
	}

	/** Add an array of values to the series.
	 *
	 * @param array the array of data points
	 * @param timestamps array of times
	 * @param pointShift offset to start reading in <code>array</code>
	 * @param timeShift offset to start reading in <code>timestamps</code>
	 */
	synchronized public void addIntPointsAt(int[] array, int[] timestamps, int pointShift, int timeShift) {
		// A null array or timestamp array adds nothing.
		if (array == null || timestamps == null) {
			return;
		}
		appendPoints(new IntLongSet(array), new IntArrayList(timestamps), pointShift, timeShift);
	}

	public final void addSpacedPoint(long count, int timestamp) {
		addLongPoints(new long[]{count}, new int[]{timestamp});
	}

	public final void addLongPoints(long[] array, int[] timestamps) {
		addLongPointsFrom(array, timestamps, 0);
	}
	public final void addLongPointsFrom(long[] array, int[] timestamps, int pointShift) {
		addLongPointsAt(array, timestamps, pointShift, 0);
	}

	/** Add an array of values to the series.
	 *
	 * @param array of values to add to series
	 * @param timestamps array of millis times to map to <code>array</code>'s values
	 * @param pointShift offset to start reading in <code>array</code>
	 * @param timeShift offset to start reading in <code>timestamps</code>
	 */
	synchronized public void addLongPointsAt(long[] array, int[] timestamps, int pointShift, int timeShift) {
		if (array == null || timestamps == null) {
			return;
		}
		appendPoints(new LongArrayList(array), new IntArrayList(timestamps), pointShift, timeShift);
	}

	public final void addLongPointsWithTimes(long[] array, IntList timestamps) {
		addLongPointsWithTimesFrom(array, timestamps, 0);
	}
	public final void addLongPointsWithTimesFrom(long[] array, IntList timestamps, int pointShift) {
		addLongPointsWithTimesAt(array, timestamps, pointShift, 0);
	}

	/** Add an array of values to the series.
	 *
	 * @param array of values to add to series
	 * @param timestamps array of millis times to map to <code>array</code>'s values
	 * @param pointShift offset to start reading in <code>array</code>
	 * @param timeShift offset to start reading in <code>timestamps</code>
	 */
	synchronized public void addLongPointsWithTimesAt(long[] array, IntList timestamps, int pointShift, int timeShift) {
		if (array == null || timestamps == null) {
			return;
		}
		appendPoints(new LongArrayList(array), timestamps, pointShift, timeShift);
	}

	/** Add an array of values to the series. The buffer is compacted first if it would grow too large.
	 *
	 * @param array of values to add to series
	 * @param timestamps array of millis times to map to <code>array</code>'s values
	 * @param pointShift offset to start reading in <code>array</code>
	 * @param timeShift additional offset to start reading in <code>timestamps</code>
	 */
	synchronized public void appendPoints(LongList array, IntList timestamps, int pointShift, int timeShift) {
		// Timestamps are read at pointShift + timeShift + i, so they need at least array.size() +
		// timeShift entries. With 5 values and pointShift 2, 3 points are appended from indexes 2
		// to 4.
		int items = array.size() - pointShift;
		// Compaction runs before appending, so the new points are never aggregated in the same
		// call.
		compactIfFull(items);

		LongList points = buffer.values;
		IntList times = buffer.times;
		for (int i = 0; i < items; i ++) {
			// add values
			points.add(array.getLong(pointShift + i));
			// add timestamps
			times.add(timestamps.getInt(pointShift + timeShift + i));
		}
		// size counts logical points and is kept separately from the storage objects.
		buffer.size += items;
	}

	protected abstract int getGroupSize();

	/** Find min/max of groupSize elements in array.
	 *
	 * @param at start of group
	 * @param array from buffer
	 * @param timestamps times from buffer
	 * @param aggregate {max, min} aggregate values
	 */
	protected abstract void aggregate(int at, LongList array, IntList timestamps, long[] aggregate);

	/*
	 * protected methods
	 */

	private void initBuffer() {
		buffer = new PointBuffer(createValueStorage(INITIAL_CAPACITY), createTimeStorage(INITIAL_CAPACITY), 0);
	}

	/*
	 * private methods
	 */

	/** Compress contents of set into min/max values.
	 * @param add size of next add operation.
	 */
	private void compactIfFull(int add) {
		// Returns early only when compaction is disabled and nothing is added; otherwise the size
		// check below still runs.
		if (!isCompactionEnabled() && add == 0) {
			return;
		}
		LongList array = buffer.values;
		IntList timestamps = buffer.times;

		// For example, size 7998 plus 3 new points reaches 8001, which is at least 8000, so the
		// buffer is compacted.
		if (buffer.size + add >= MAX_TELEMETRY_POINTS) {
			LongList newArray = createValueStorage(buffer.values.size());
			IntList newTimes = createTimeStorage(buffer.values.size());

			int gSize = getGroupSize();
			// One slot per aggregate result; a group size of 4 gives the two slots {max, min}.
			long[] agg = new long[gSize / 2];
			int newSize = 0;
			// Only full groups are aggregated. Each yields at most gSize / 2 points stamped with
			// the group's first time, so 8000 points in groups of 4 become at most 4000.
			for (int i = 0; i <= buffer.size - gSize; i += gSize) {
				// get min/max of range
				aggregate(i, array, timestamps, agg);

				int time = timestamps.getInt(i);
				for (int j = 0; j < agg.length; j ++) {
					long a = agg[j];
					// The first slot is always kept; later slots equal to Long.MIN_VALUE mean
					// there is no value and are skipped.
					if (j == 0 || a != Long.MIN_VALUE) {
						newTimes.add(time);
						newArray.add(a);
						newSize += 1;
					}
				}
			}

			// preserve tail of array (if there is one)
			if (buffer.size % 2 == 1) {
				newTimes.add(timestamps.getInt(buffer.size - 1));
				newArray.add(array.getLong(buffer.size - 1));
				newSize += 1;
			}

			// replace old arrays
			buffer = new PointBuffer(newArray, newTimes, newSize);
		}
	}

	protected boolean isCompactionEnabled() {
		return true;
	}

	protected LongList createValueStorage(int size) {
		return new IntLongSet(size);
	}

	protected IntList createTimeStorage(int size) {
		return new IntArrayList(size);
	}

	public void writeTo(DataOutput out) throws IOException {
		// Reads one buffer reference so a concurrent replacement cannot mix two buffers in one
		// write.
		PointBuffer buffer = this.buffer;

		// store set
		int size = buffer.getSize();
		out.writeInt(size);
		IntList times = buffer.getTimes();
		LongList values = buffer.getValues();
		// Value width follows the storage type. readFrom picks the width from its own storage, so
		// writer and reader must create the same storage type.
		boolean usesInts = values instanceof IntLongSet;
		for (int i = 0; i < size; i ++) {
			// timestamps are stored scaled by 10000
			out.writeLong(times.getInt(i) * 10_000L);

			if (usesInts) {
				out.writeInt((int) values.getLong(i));
			} else {
				out.writeLong(values.getLong(i));
			}
		}
	}

	/** Load persisted profiling data. */
	public boolean readFrom(DataInput in, int version) throws IOException {
		PointBuffer buffer; {
			// reconstruct set
			int size = in.readInt();
			IntList times = createTimeStorage(size);
			LongList values = createValueStorage(size);
			boolean usesInts = values instanceof IntLongSet;
			long lastValue = 0;
			for (int i = 0; i < size; i ++) {
				// timestamps are stored scaled by 10000
				int time = (int) (in.readLong() / 10_000L);

				long value;
				if (usesInts) {
					value = in.readInt();
				} else {
					value = in.readLong();
				}

				// While lastValue is 0, which covers the first point and any point after a kept
				// zero, the point is kept without consulting shouldKeepPoint.
				if (lastValue == 0 || shouldKeepPoint(value, lastValue, time)) {
					times.add(time);
					values.add(value);
					lastValue = value;
				}
			}

			// replace old arrays
			buffer = new PointBuffer(values, times, times.size());
		}
		// The field is replaced only after a complete read, so an IOException leaves the previous
		// buffer in place.
		this.buffer = buffer;
		return false;
	}

	protected boolean shouldKeepPoint(long value, long lastValue, int time) {
		return true;
	}

	/** set of values, represented as 2 data elements (time & value) */
	public static class PointBuffer {
		private final LongList values;
		// timestamps in milliseconds
		private final IntList times;
		private int size;

		private PointBuffer(LongList values, IntList times, int size) {
			this.values = values;
			this.times = times;
			this.size = size;
		}

		public LongList getValues() {
			return values;
		}

		public IntList getTimes() {
			return times;
		}

		public int getSize() {
			return size;
		}
	}

	public void copyFrom(DataSeries original) {
		// Both series share one PointBuffer, so appends to either reach the same storage until one
		// of them replaces its buffer.
		buffer = original.buffer;
	}
}

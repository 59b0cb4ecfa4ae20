/*
 * Stores a series of long or int samples with int timestamps in a SeriesState, which is created
 * empty at construction unless isAutoInit returns false. All add overloads wrap their arrays and
 * end in append. append first calls compact, which merges old points bucket by bucket through the
 * subclass's aggregate once size plus new points reaches maxTelemetryPoints (system property,
 * default 8000). write and read store times scaled by 10000. Subclasses choose value storage with
 * createValues and read-time pruning with shouldKeep.
 */
package com.zendeno.core.profile;

import com.zendeno.core.util.arrays.IntSampleCounter;
import com.zendeno.core.util.collection.primitive.IntIntervals;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.collection.primitive.SampleCounter;
import com.zendeno.core.util.collection.primitive.SampleCounterImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractTimeSeries
{
	private static final int maxTelemetryPoints = Integer.getInteger("zendeno.maxTelemetryPoints", 8000);
	public static final int MAX_POINTS_DEFAULT = 1000;
	private static final int DEFAULT_BUFFER = 100;
	protected static final float SCALE_FACTOR = 1.5F;

	private SeriesState state;

	/**
	 * Searches indices 0 to count inclusive of a sorted list, returning the index of value or
	 * -(insertion point + 1). For [10, 20, 30], count 2 and value 25: mid 1 moves low to 2, mid 2
	 * moves high to 1, and the result is -3.
	 */
	public static int binarySearch(Intervals list, int value, int count) {
		int low = 0;
		int high = count;
		while (low <= high) {
			int mid = (low + high) / 2;
			int midVal = list.get(mid);
			if (midVal < value) {
				low = mid + 1;
				continue;
			}
			if (midVal > value) {
				high = mid - 1;
				continue;
			}
			return mid;
		}
		return -(low + 1);
	}

	public AbstractTimeSeries() {
		if (isAutoInit())
			init();
	}

	protected boolean isAutoInit() {
		return true;
	}

	protected void init() {
		createState();
	}

	public SeriesState getState() {
		return this.state;
	}

	public void reset() {
		createState();
	}

	public final void add(long value, int t) {
		// The stored time is t * 1000, so t = 5 stores 5000.
		add2(value, t * 1000);
	}

	public void add(byte[] values, int[] times, int shift) {
		long[] longValues = new long[values.length];
		for (int i = 0; i < values.length; i++)
			longValues[i] = values[i];
		add(longValues, times, shift);
	}

	public final void add(int values, int t) {
		add(new int[] {values}, new int[] {t});
	}

	public final void add(int[] values, int[] times) {
		addFrom(values, times, 0);
	}

	/**
	 * sampleOffset is passed as the time offset, not as shift.
	 */
	public final void add(int[] values, int[] times, int sampleOffset) {
		add(values, times, 0, sampleOffset);
	}

	public final void addFrom(int[] values, int[] times, int shift) {
		add(values, times, shift, 0);
	}

	public synchronized void add(int[] values, int[] times, int shift, int timeOffset) {
		if (values == null || times == null)
			return;
		append(new IntSampleCounter(values), new IntIntervals(times), shift, timeOffset);
	}

	public final void add2(long values, int t) {
		add(new long[] {values}, new int[] {t});
	}

	public final void add(long[] values, int[] times) {
		add(values, times, 0);
	}

	public final void add(long[] values, int[] times, int shift) {
		add(values, times, shift, 0);
	}

	public synchronized void add(long[] values, int[] times, int shift, int timeOffset) {
		if (values == null || times == null)
			return;
		append(new SampleCounterImpl(values), new IntIntervals(times), shift, timeOffset);
	}

	/**
	 * Pairs values from index shift onward with times from shift + timeOffset. With 5 values,
	 * shift 2 and timeOffset 1, values 2..4 are added with times 3..5. state is read after
	 * compact, because compact may replace it.
	 */
	public synchronized void append(SampleCounter values, Intervals times, int shift, int timeOffset) {
		int additions = values.size() - shift;
		compact(additions);
		SampleCounter states = this.state.values;
		Intervals timestamps = this.state.times;
		for (int i = 0; i < additions; i++) {
			states.add(values.get(shift + i));
			timestamps.add(times.get(shift + timeOffset + i));
		}
		// size is kept separately from the containers, and compact and write rely on it.
		this.state.size += additions;
	}

	public void write(DataOutput out) throws IOException {
		SeriesState newState = this.state;
		int size = newState.size();
		out.writeInt(size);
		Intervals times = newState.getTimes();
		SampleCounter values = newState.getValues();
		// Values are written as int or long depending on the counter type, so read must create the
		// same type.
		boolean intTypeValues = values instanceof IntSampleCounter;
		for (int i = 0; i < size; i++) {
			out.writeLong(times.get(i) * 10000L);
			if (intTypeValues) {
				out.writeInt((int) values.get(i));
				continue;
			}
			out.writeLong(values.get(i));
		}
	}

	public boolean read(DataInput in, int version) throws IOException {
		int count = in.readInt();
		// Only the initial capacity is clamped; all count points are still read.
		int capacity = Math.max(0, Math.min(count, maxTelemetryPoints));
		Intervals times = createTimes(capacity);
		SampleCounter values = createValues(capacity);
		boolean intTypeValues = values instanceof IntSampleCounter;
		long prevVal = 0L;
		for (int i = 0; i < count; i++) {
			int t = (int) (in.readLong() / 10000L);
			long val = intTypeValues ? in.readInt() : in.readLong();
			// The first point, and any point after a kept zero value, is always kept. Otherwise
			// shouldKeep decides, comparing against the last kept value.
			if (prevVal == 0L || shouldKeep(val, prevVal, t)) {
				times.add(t);
				values.add(val);
				prevVal = val;
			}
		}
		this.state = new SeriesState(values, times, times.size());
		return false;
	}

	protected boolean shouldKeep(long value, long prevValue, int t) {
		return true;
	}

	protected SampleCounter createValues(int size) {
		return new IntSampleCounter(size, 1.5D);
	}

	protected IntIntervals createTimes(int size) {
		return new IntIntervals(size, 1.5D);
	}

	protected abstract int getBucketSize();

	protected abstract void aggregate(int paramInt, SampleCounter paramSampleCounter, Intervals paramIntervals, long[] paramArrayOflong);

	private void createState() {
		this.state = new SeriesState(createValues(100), createTimes(100), 0);
	}

	// aggregates buckets of points once the configured maximum would be reached
	private void compact(int additions) {
		if (additions == 0)
			return;
		if (this.state.size + additions < maxTelemetryPoints)
			return;
		SampleCounter oldStates = this.state.values;
		Intervals oldTimestamps = this.state.times;
		SampleCounter states = createValues(this.state.values.size());
		Intervals timestamps = createTimes(this.state.values.size());
		int bucketSize = getBucketSize();
		// Each bucket yields its slot 0 plus every other slot not set to Long.MIN_VALUE, all
		// stamped with the bucket's first time.
		long[] aggregate = new long[bucketSize / 2];
		int size = 0;
		// Only whole buckets are merged. With size 9 and bucketSize 4, buckets start at 0 and 4,
		// and point 8 is carried over by the odd-size step below.
		for (int i = 0; i <= this.state.size - bucketSize; i += bucketSize) {
			aggregate(i, oldStates, oldTimestamps, aggregate);
			int t = oldTimestamps.get(i);
			for (int j = 0; j < aggregate.length; j++) {
				long currentState = aggregate[j];
				if (j == 0 || currentState != Long.MIN_VALUE) {
					timestamps.add(t);
					states.add(currentState);
					size++;
				}
			}
		}
		if (this.state.size % 2 == 1) {
			timestamps.add(oldTimestamps.get(this.state.size - 1));
			states.add(oldStates.get(this.state.size - 1));
			size++;
		}
		this.state = new SeriesState(states, timestamps, size);
	}

	public void copyState(AbstractTimeSeries other) {
		// Both series then share one SeriesState, so an append through either one changes it for
		// both until one of them replaces its state.
		this.state = other.state;
	}

	public static class SeriesState
	{
		private final SampleCounter values;
		private final Intervals times;
		private int size;

		/**
		 * Private, so only the enclosing class creates states.
		 */
		private SeriesState(SampleCounter values, Intervals times, int size) {
			this.values = values;
			this.times = times;
			this.size = size;
		}

		public SampleCounter getValues() {
			return this.values;
		}

		public Intervals getTimes() {
			return this.times;
		}

		public int size() {
			return this.size;
		}
	}
}

package com.zendeno.core.model2;

import com.zendeno.core.data.StateHistory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Series of states and integer times (in units of CounterSource.timeScale), thinned out by
 * compact once it grows near MAX_BUFFER_SIZE.
 */
public abstract class SeriesBase {

	private static final int MAX_BUFFER_SIZE = 8000;
	private static final int INITIAL_CAPACITY = 100;
	private static final float GROWTH_FACTOR = 1.5f;

	private int[] times = new int[INITIAL_CAPACITY];
	private int[] states = new int[INITIAL_CAPACITY];
	private int count;

	/**
	 * Binary search over times[0..maxIndex], which must be ascending. Returns the index of time or
	 * -(insertion point + 1), as Arrays.binarySearch.
	 */
	public static int search(int[] times, int time, int maxIndex) {
		return Arrays.binarySearch(times, 0, maxIndex + 1, time);
	}

	public synchronized StateHistory getHistory() {
		return new StateHistory(times, states, count);
	}

	/**
	 * Appends states[i] at times[i] for i from index on; accept decides which values are kept.
	 */
	public synchronized void setSeries(byte[] newStates, int[] newTimes, int index) {
		if (newStates == null || newTimes == null)
			return;
		compact(newStates.length - index);
		for (int i = index; i < newStates.length; i++) {
			add(newStates[i], newTimes[i]);
		}
	}

	private void add(int value, int time) {
		int lastValue = count > 0 ? states[count - 1] : -1;
		if (count > 0 && !accept(value, lastValue, time))
			return;
		if (count == times.length) {
			int size = (int) (count * GROWTH_FACTOR) + 1;
			times = Arrays.copyOf(times, size);
			states = Arrays.copyOf(states, size);
		}
		times[count] = time;
		states[count] = value;
		count++;
	}

	/**
	 * Whether value, recorded at time sampleIndex after lastValue, is kept. The first value is
	 * always kept.
	 */
	protected boolean accept(int value, int lastValue, int sampleIndex) {
		return true;
	}

	/**
	 * Which of the entries currentIndex and currentIndex + 1 (positions in indexBuf) survives when
	 * compact merges them.
	 */
	protected int pickIndex(int currentIndex, int[] indexBuf, int[] timestamps) {
		return indexBuf[currentIndex];
	}

	// thins out the buffers to one entry out of two once adding the samples would reach MAX_BUFFER_SIZE
	private void compact(int sampleCount) {
		if (sampleCount <= 0 || count + sampleCount < MAX_BUFFER_SIZE)
			return;
		int[] indexBuf = new int[count];
		for (int i = 0; i < count; i++)
			indexBuf[i] = i;
		int[] newTimes = new int[times.length];
		int[] newStates = new int[states.length];
		int newSize = 0;
		for (int i = 0; i < count; i += 2) {
			int picked = i + 1 < count ? pickIndex(i, indexBuf, times) : i;
			// the merged entry starts where the pair started
			newTimes[newSize] = times[i];
			newStates[newSize] = states[picked];
			newSize++;
		}
		times = newTimes;
		states = newStates;
		count = newSize;
	}

	public synchronized void writeTo(DataOutput out) throws IOException {
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			out.writeInt(times[i]);
			out.writeByte(states[i]);
		}
	}

	/**
	 * Reads what writeTo wrote; the values pass accept again.
	 */
	public synchronized void readFrom(DataInput in, int version) throws IOException {
		int size = in.readInt();
		times = new int[Math.max(size, INITIAL_CAPACITY)];
		states = new int[times.length];
		count = 0;
		for (int i = 0; i < size; i++) {
			int time = in.readInt();
			int value = in.readByte();
			add(value, time);
		}
	}
}

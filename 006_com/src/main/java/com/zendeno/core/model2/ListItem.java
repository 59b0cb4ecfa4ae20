/*
 * Ties a CounterSource to the inherited series: setting a sample takes its name and passes its
 * states and sample indices to setSeries. If the first new state equals the series' last state,
 * that state is skipped.
 */
package com.zendeno.core.model2;

import com.zendeno.core.model.CounterSource;

// Can be loaded from DataInput
public class ListItem extends ItemFilter {

	private CounterSource sample;

	public ListItem(CounterSource sample) {
		super(null);
		setSample(sample);
	}

	protected ListItem() {
		super("");
	}

	/**
	 * Example: the history ends in state 3 and the new states are [3, 5], so index becomes 1 and
	 * setSeries starts at 5.
	 */
	public synchronized void setSample(CounterSource sample) {
		this.sample = sample;
		setName(sample.getName());
		byte[] states = sample.getStates();
		int[] stateSamples = sample.getStateSamples();
		int index = 0;
		int size = getHistory().getCount();
		if (size > 0 && states.length > 0) {
			if (getHistory().getStates()[size - 1] == states[0]) {
				// do not repeat last state
				index = 1;
			}
		}
		setSeries(states, stateSamples, index);
	}

	public CounterSource getSample() {
		return sample;
	}

	/**
	 * Returns indexBuf[currentIndex] when currentIndex+2 is out of range or its timestamp is 0.
	 * Otherwise, timestamps 0, 30, 40 give gaps 30 > 10 and return indexBuf[currentIndex], and
	 * equal gaps return indexBuf[currentIndex+1].
	 */
	@Override
	protected int pickIndex(int currentIndex, int[] indexBuf, int[] timestamps) {
		if (currentIndex > timestamps.length - 3 || timestamps[currentIndex + 2] == 0) {
			return indexBuf[currentIndex];
		}

		int dt1 = timestamps[currentIndex + 1] - timestamps[currentIndex]; // before
		int dt2 = timestamps[currentIndex + 2] - timestamps[currentIndex + 1]; // after

		if (dt1 > dt2) {
			return indexBuf[currentIndex];
		} else {
			return indexBuf[currentIndex + 1];
		}
	}

	/**
	 * A negative search result becomes -index-2, so -3 gives 1; the result is then clamped to
	 * 0..dataCount.
	 */
	public int findClosestIndex(int sampleIndex, int[] dataSamples, int dataCount) {
		int index = SeriesBase.search(dataSamples, sampleIndex, dataCount);
		if (index < 0) {
			index = -index - 2;
		}
		index = Math.min(Math.max(0, index), dataCount);
		return index;
	}

}

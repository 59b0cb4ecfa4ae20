/*
 * A ListItem over one thread's ThreadInfo2 whose accept filter drops repeated states and every
 * state from DEAD onward.
 */
package com.zendeno.core.model2;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;

public class ThreadHistoryEntry extends ListItem {

	private boolean dead;

	public ThreadHistoryEntry(ThreadInfo2 sample) {
		super(sample);
	}

	public ThreadHistoryEntry(Long threadId) {
		this(new ThreadInfo2(threadId, "unknown"));
	}

	/**
	 * DEAD is never accepted but records the end time, so sampleIndex 3 gives 30000; once dead,
	 * every later value is rejected.
	 */
	@Override
	protected boolean accept(int value, int lastValue, int sampleIndex) {
		// check for dead
		if (dead) {
			return false;
		}
		if (value == ThreadState.DEAD.getId()) {
			dead = true;
			getThreadInfo().setEndTime(1000l * 10 * sampleIndex);
			return false;
		}

		// filter consecutive duplicates
		if (value == lastValue) {
			return false;
		}
		return true;
	}

	public ThreadInfo2 getThreadInfo() {
		return (ThreadInfo2) getSample();
	}

}

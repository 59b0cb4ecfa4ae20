package com.zendeno.core.model.events;

import com.zendeno.core.events.ProgressState;

/**
 * Progress of a running command: its phase, the percent done in that phase, and whether the user
 * may still cancel it.
 */
public class ProgressInfo {
	private final ProgressState phase;
	private final int percent;
	private final boolean cancelDisabled;

	public ProgressInfo(ProgressState phase, int percent, boolean cancelDisabled) {
		this.phase = phase;
		this.percent = percent;
		this.cancelDisabled = cancelDisabled;
	}

	public ProgressState getPhase() {
		return phase;
	}

	public int getPercent() {
		return percent;
	}

	public boolean isCancelDisabled() {
		return cancelDisabled;
	}
}

/*
 * Thread count metric with total, runnable, blocked, net I/O and waiting series; the total is
 * selected, the series may be stacked and are not cumulative. applyResult sums the four state
 * counts per sample into the total and updates every entry with the same sample times.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.model.ColorPalette;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;

public class ThreadStatistics extends Metric {

	public ThreadStatistics(SnapshotSource host) {
		super(host, SnapshotSession.THREAD_STATISTICS);
	}

	@Override
	public SeriesType getSeries() {
		return ThreadType.TOTAL;
	}

	@Override
	public boolean isStackable() {
		return true;
	}

	@Override
	public boolean isCumulative() {
		return false;
	}

	@Override
	protected void createSeries() {
		// Map order follows this call order, not the sort indexes: TOTAL, RUNNABLE, BLOCKED,
		// NETIO, WAITING carry keys 1, 2, 4, 5, 3. The blocked and net I/O entries apply only from
		// version 14.
		addSelected(new SeriesEntry(this, ThreadType.TOTAL));
		addEntry(new SeriesEntry(this, ThreadType.RUNNABLE));
		addEntry(new SeriesEntry(this, ThreadType.BLOCKED).fromVersion(14));
		addEntry(new SeriesEntry(this, ThreadType.NETIO).fromVersion(14));
		addEntry(new SeriesEntry(this, ThreadType.WAITING));
	}

	@Override
	protected void applyResult(TelemetryResponse response) {
		int[] times = response.getTimes();
		int[] runnable = response.getRunnableCounts();
		int[] waiting = response.getWaitingCounts();
		int[] blocked = response.getBlockedCounts();
		int[] netio = response.getNetIoCounts();
		// Cloning leaves the runnable array unchanged; the other arrays must be at least as long.
		// Example: runnable 3, waiting 2, blocked 1 and net I/O 0 at one index give a total of 6.
		int[] total = (int[]) runnable.clone();
		for (int i = 0; i < total.length; i++) {
			total[i] += waiting[i] + blocked[i] + netio[i];
		}
		getEntry(ThreadType.TOTAL).update(total, times);
		getEntry(ThreadType.WAITING).update(waiting, times);
		getEntry(ThreadType.BLOCKED).update(blocked, times);
		getEntry(ThreadType.NETIO).update(netio, times);
		getEntry(ThreadType.RUNNABLE).update(runnable, times);
	}

	/**
	 * Label and toString return the description, and the sort index becomes the entry's map key.
	 */
	private enum ThreadType implements SeriesType {
		TOTAL("Total number of threads", "total", Color.BLACK, 1),
		RUNNABLE("Runnable threads", "runnable", ColorPalette.GREEN_YELLOW, 2),
		BLOCKED("Blocked threads", "waiting", ColorPalette.RED, 4),
		NETIO("Threads in Net I/O", "netio", ColorPalette.CYAN, 5),
		WAITING("Waiting threads", "waiting", ColorPalette.ORANGE_BLUE, 3);

		private String description;
		private String key;
		private Color color;
		private Integer id;

		private ThreadType(String description, String key, Color color, Integer id) {
			this.description = description;
			this.key = key;
			this.color = color;
			this.id = id;
		}

		public String toString() {
			return description;
		}

		@Override
		public Color getColor() {
			return color;
		}

		@Override
		public String getLabel() {
			return description;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public Integer getSortIndex() {
			return id;
		}

	}

}

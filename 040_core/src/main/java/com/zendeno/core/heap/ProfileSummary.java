/*
 * Reads a fixed-slot table of per-time thread-state counts plus per-state totals with min and max,
 * then derives count totals, mean, median, standard deviation and skew per thread state. read must
 * run first; it fills the sorted entries and one StatBase per state. Each statistic getter swaps
 * that state's StatBase for a CachedStats copy on first use and stores results there, so later
 * calls return the stored value. The median, standard deviation and skew getters build on the
 * count total and on each other, and min and max come from the StatBase indices read as unsigned.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.commands.ThreadState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.retrotranslator.runtime.java.util.EnumMap_;

/**
 * Summary of thread profile samples.
 *
 */
public class ProfileSummary implements CommandArgs {

	public static final int SAMPLE_COUNT = 23;
	public static final int UNUSED_MARKER = 1;

	/**
	 * Shared scratch entry that reads and discards the counts of unused slots so the stream stays
	 * aligned.
	 */
	private static Entry emptyEntry = new Entry(0);

	private long timestamp;
	private int sampleCount;
	private Entry[] entries;
	private String name;
	private EnumMap_<ThreadState, StatBase> statsByType;

	public ProfileSummary() {
		sampleCount = 0;
		statsByType = new EnumMap_<ThreadState, StatBase>(ThreadState.class);
	}

	public void read(CommandReader in) throws IOException {
		// Entries and per-state stats are only present in the stream when the sample count is
		// positive.
		timestamp = in.readLongValue();
		sampleCount = in.readInt();

		if (sampleCount > 0) {
			List<Entry> entryList = new ArrayList<Entry>(SAMPLE_COUNT);
			// Every one of the SAMPLE_COUNT slots is read; a slot whose time equals UNUSED_MARKER
			// is dropped, so entries may hold fewer than SAMPLE_COUNT elements.
			for(int i = 0; i < SAMPLE_COUNT; i++) {
				int entryTime = in.readInt();
				if (entryTime != UNUSED_MARKER) {
					Entry entry = new Entry(entryTime);
					entry.read(in);
					entryList.add(entry);
				} else {
					emptyEntry.read(in);
				}
			}
			entries = entryList.toArray(new Entry[entryList.size()]);
			// Sorting by raw time lets the median walk accumulate counts in time order.
			Arrays.sort(entries);

			// The five stat blocks follow the slots in this fixed state order.
			statsByType.put(ThreadState.RUNNING, new StatBase().read(in));
			statsByType.put(ThreadState.SLEEPING, new StatBase().read(in));
			statsByType.put(ThreadState.BLOCKING, new StatBase().read(in));
			statsByType.put(ThreadState.NET_IO, new StatBase().read(in));
			statsByType.put(ThreadState.ALL, new StatBase().read(in));
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public Entry[] getEntries() {
		return entries;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Replaces the plain StatBase with a CachedStats copy once, so its cache fields persist for
	 * later calls.
	 */
	private CachedStats statsFor(ThreadState type) {
		StatBase stats = statsByType.get(type);
		if (!(stats instanceof CachedStats)) {
			stats = new CachedStats(stats);
			statsByType.put(type, stats);
		}
		return (CachedStats)stats;
	}

	public long getTotal(ThreadState type) {
		StatBase statBase = statsByType.get(type);
		return statBase == null ? 0 : statBase.getValue();
	}

	/**
	 * Sums countFor(type) over all entries; -1 in the cache marks "not yet computed".
	 */
	public long getCountTotal(ThreadState type) {
		CachedStats stats = statsFor(type);
		if (stats.getCachedTotal() != -1) {
			return stats.getCachedTotal();
		}
		long total = 0;
		for (Entry entry : entries) {
			total += entry.countFor(type);
		}
		return stats.setCachedTotal(total);
	}

	public long getMean(ThreadState type) {
		CachedStats stats = statsFor(type);
		if (stats.getCachedMean() != -1) {
			return stats.getCachedMean();
		}
		long total = getTotal(type);
		long countTotal = getCountTotal(type);
		// Integer division, with a zero count treated as 1. Example: total 900 over count 4 gives
		// 225.
		long mean = total / (countTotal == 0 ? 1 : countTotal);
		return stats.setCachedMean(mean);
	}

	public long getMedian(ThreadState type) {
		CachedStats stats = statsFor(type);
		if (stats.getCachedMedian() != -1) {
			return stats.getCachedMedian();
		}
		// Walks the sorted entries until the running count reaches half the total, takes that
		// entry's time plus half the sample count (time 0 stays 0), then clamps it to [min, max].
		// Example: counts 3,5,2 give medCount 5, reached at the second entry.
		long medCount = getCountTotal(type) / 2;
		long countSum = 0;
		// Default when no entry reaches medCount; the clamp below then raises it to min.
		stats.setCachedMedian(0);
		for (Entry entry : entries) {
			long time = entry.getTime();
			if (time != 0) {
				time += sampleCount / 2;
			}
			countSum += entry.countFor(type);
			if (countSum >= medCount) {
				stats.setCachedMedian(time);
				break;
			}
		}
		if (stats.getCachedMedian() < getMin(type)) {
			stats.setCachedMedian(getMin(type));
		} else if (stats.getCachedMedian() > getMax(type)) {
			stats.setCachedMedian(getMax(type));
		}
		return stats.getCachedMedian();
	}

	public long getMin(ThreadState type) {
		StatBase statBase = statsByType.get(type);
		return statBase == null ? 0 : statBase.getMin();
	}

	public long getMax(ThreadState type) {
		StatBase statBase = statsByType.get(type);
		return statBase == null ? 0 : statBase.getMax();
	}

	public long getStdDev(ThreadState type) {
		CachedStats stats = statsFor(type);
		if (stats.getCachedStdDev() != -1) {
			return stats.getCachedStdDev();
		}
		long avg = getMean(type);
		long mt = getCountTotal(type);
		long sdd = 0;
		for (Entry entry : entries) {
			long time = entry.getTime();
			if (time != 0) {
				time += sampleCount / 2;
			}
			long d = time - avg;
			// Count-weighted squared distance from the mean, using the same shifted time as the
			// median.
			sdd += entry.countFor(type) * d * d;
		}
		// The division is integer before the square root, and the result is truncated to long.
		return  stats.setCachedStdDev((long)Math.sqrt(sdd / (mt == 0 ? 1 : mt)));
	}

	public double getSkew(ThreadState type) {
		CachedStats stats = statsFor(type);
		if (stats.getCachedSkew() != -1) {
			return stats.getCachedSkew();
		}
		long med = getMedian(type);
		// Computes (max − median) / median with a zero median treated as 1. Example: max 300,
		// median 100 gives 2.0.
		return  stats.setCachedSkew(1.0 * (getMax(type) - med) / (med == 0 ? 1 : med));
	}

	public void write(CommandWriter out) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks if indices and measured times make sense.
	 * @return a {@link boolean}
	 */
	public boolean isValid() {
		for (Entry entry : entries) {
			// Each entry's time must lie within 0 and the ALL-state maximum.
			if (entry.getTime() < 0 || entry.getTime() > getMax(ThreadState.ALL)) {
				return false;
			}
		}
		// Example: sampleCount 5000 with an ALL max of 2000 fails, because 5000 > 4000.
		if (sampleCount >= 1000 && sampleCount > getMax(ThreadState.ALL)*2) {
			return false;
		}
		return true;
	}

	private static long toUnsigned(int i) {
		// Maps a negative int to 2·Integer.MAX_VALUE + i. Example: −1 becomes 4294967293;
		// non-negative values pass unchanged.
		return i < 0 ? ((long)Integer.MAX_VALUE)*2 + i : i;
	}

	static long unsigned(int i) {
		return toUnsigned(i);
	}

	/**
	 * Aggregated value with minimum and maximum for one thread state.
	 *
	 */
	private static class StatBase {
		/**
		 * Value is -1 until read fills it; the min and max indices are returned as unsigned longs.
		 */
		long value = -1;
		protected int minIndex = -1;
		protected int maxIndex = -1;

		public StatBase read(CommandReader in) throws IOException {
			value = in.readLong();
			minIndex = in.readInt();
			maxIndex = in.readInt();
			return this;
		}

		public long getMin() {
			return unsigned(minIndex);
		}

		public long getMax() {
			return unsigned(maxIndex);
		}

		public long getValue() {
			return value;
		}
	}

	/**
	 * One profiling sample.
	 */
	public static class Entry implements CommandArgs, Comparable {
		/**
		 * The raw signed time is kept for sorting; getTime exposes it as unsigned.
		 */
		private int time;
		private int runnableCount;
		private int waitingCount;
		private int blockedCount;
		private int netioCount;
		private int totalCount;

		public Entry(int time) {
			this.time = time;
		}

		/**
		 * Reads the five counts in this order: runnable, waiting, blocked, net-io, total.
		 */
		public void read(CommandReader in) throws IOException {
			runnableCount = in.readInt();
			waitingCount = in.readInt();
			blockedCount = in.readInt();
			netioCount = in.readInt();
			totalCount = in.readInt();
		}

		public void write(CommandWriter out) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns the time of the sample.
		 */
		public long getTime() {
			return unsigned(time);
		}

		public int getRunnableCount() {
			return runnableCount;
		}

		public int getWaitingCount() {
			return waitingCount;
		}

		public int getBlockedCount() {
			return blockedCount;
		}

		public int getNetioCount() {
			return netioCount;
		}

		public int getTotalCount() {
			return totalCount;
		}

		public int countFor(ThreadState type) {
			// ThreadState is no Java enum, so it is compared by identity rather than switched on.
			if (type == ThreadState.ALL)
					return totalCount;
			if (type == ThreadState.RUNNING)
					return runnableCount;
			if (type == ThreadState.SLEEPING)
					return waitingCount;
			if (type == ThreadState.BLOCKING)
					return blockedCount;
			if (type == ThreadState.NET_IO)
					return netioCount;
			// States other than the five listed are rejected.
			throw new IllegalArgumentException(type.toString());
		}

		public int compareTime(Entry other) {
			// Ordering is by plain int difference of the raw times, ascending.
			return time - other.time;
		}

		public String toString() {
			return "Entry{" +
					"time=" + time +
					", runnableCount=" + runnableCount +
					", waitingCount=" + waitingCount +
					", blockedCount=" + blockedCount +
					", netioCount=" + netioCount +
					", totalCount=" + totalCount +
					'}';
		}

		public int compareTo(Object other) {
			return compareTime((Entry)other);
		}
	}

	private static class CachedStats extends StatBase {
		private long cachedTotal = -1;
		private long cachedMean = -1;
		private long cachedMedian = -1;
		private long cachedStdDev = -1;
		private double cachedSkew = -1;

		/**
		 * Copies the stream-read value and indices so min and max stay available after the swap in
		 * statsFor.
		 */
		public CachedStats(StatBase stats) {
			value = stats.value;
			minIndex = stats.minIndex;
			maxIndex = stats.maxIndex;
		}

		public long getCachedTotal() {
			return cachedTotal;
		}

		public long setCachedTotal(long cachedTotal) {
			this.cachedTotal = cachedTotal;
			return cachedTotal;
		}

		public long getCachedMean() {
			return cachedMean;
		}

		public long setCachedMean(long cachedMean) {
			this.cachedMean = cachedMean;
			return cachedMean;
		}

		public long getCachedMedian() {
			return cachedMedian;
		}

		public long setCachedMedian(long cachedMedian) {
			this.cachedMedian = cachedMedian;
			return cachedMedian;
		}

		public long getCachedStdDev() {
			return cachedStdDev;
		}

		public long setCachedStdDev(long cachedStdDev) {
			this.cachedStdDev = cachedStdDev;
			return cachedStdDev;
		}

		public double getCachedSkew() {
			return cachedSkew;
		}

		public double setCachedSkew(double cachedSkew) {
			this.cachedSkew = cachedSkew;
			return cachedSkew;
		}
	}
}

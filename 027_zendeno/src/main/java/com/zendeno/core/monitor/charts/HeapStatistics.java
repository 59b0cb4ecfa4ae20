/*
 * Builds memory charts from each class-load reply. The inherited series get committed, free and
 * used heap. Per-pool charts are kept in two name-sorted maps, one filled from heap samples and
 * one from non-heap samples. update first fills the inherited series, then routes each extra
 * sample by its telemetry type to a pool chart and derives that pool's free series. It also sums
 * the non-heap pools into a separate total chart. The two maps and the total chart are saved,
 * loaded and copied alongside the inherited state, always in the same order.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.comm.reply.ClassLoadResponse.SampleEntry;
import com.zendeno.core.data.TelemetryType;
import com.zendeno.core.monitor.charts.HeapSizeChart.SizeSeries;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;
import com.zendeno.core.telemetry.SampleSeries.SampleBuffer;
import com.zendeno.core.telemetry.StatsContainer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HeapStatistics extends HeapSizeChart
{
	/**
	 * Pool charts keyed by sample name, kept sorted by name by the TreeMap, and filled from
	 * MEMORY_HEAP_COMMITED and MEMORY_HEAP_USED samples.
	 */
	private Map<String, HeapSizeChart> primaryStats = new TreeMap<String, HeapSizeChart>();
	/**
	 * Filled from the non-heap samples; only these pools feed totalStats.
	 */
	private Map<String, HeapSizeChart> secondaryStats = new TreeMap<String, HeapSizeChart>();
	/**
	 * Per-time sum over the secondaryStats pools; created once in the constructor and then reset,
	 * read and copied in place rather than replaced.
	 */
	private HeapSizeChart totalStats;

	public HeapStatistics(ChartHost session)
	{
		super(session);
		totalStats = new HeapSizeChart(session);
	}

	public HeapSizeChart getTotalStats()
	{
		return totalStats;
	}

	public Map<String, HeapSizeChart> getPrimaryStats()
	{
		return primaryStats;
	}

	public Map<String, HeapSizeChart> getSecondaryStats()
	{
		return secondaryStats;
	}

	/**
	 * The pool maps are cleared outright, so pool charts are rebuilt on the next update with
	 * maxima taken from the new samples.
	 */
	public void reset()
	{
		super.reset();
		primaryStats.clear();
		secondaryStats.clear();
		totalStats.reset();
	}

	protected void update(ClassLoadResponse statsReply)
	{
		updateTotals(statsReply);
		distribute(statsReply);
	}

	private void updateTotals(ClassLoadResponse statsReply)
	{
		int[] times = statsReply.getTimes();
		int[] committed = statsReply.getCommittedHeap();
		int[] free = statsReply.getFreeHeap();
		// Used is committed minus free per sample, e.g. committed 100 and free 30 give 70. The
		// clone keeps the committed array itself unchanged for the TOTAL series, and free must be
		// at least as long as committed.
		int[] used = committed.clone();
		for (int i = 0; i < used.length; i++)
			used[i] -= free[i];
		getSeries(SizeSeries.TOTAL).add(committed, times);
		getSeries(SizeSeries.FREE).add(free, times);
		getSeries(SizeSeries.USED).add(used, times);
	}

	private void distribute(ClassLoadResponse statsReply)
	{
		List<SampleEntry> samples = statsReply.getAdditionalTelemetryInfos();
		// Extra samples are optional; without them only the inherited totals are updated.
		if (samples == null)
			return;
		int[] times = statsReply.getTimes();
		// Value arrays are matched to samples by index, so values.get(i) belongs to
		// samples.get(i).
		List<int[]> values = statsReply.getExtraValues();
		// Running sums per metric for the non-heap pools, plus their derived free values.
		Map<Metric, int[]> totalsMap = new HashMap<Metric, int[]>(2);
		for (int i = 0; i < samples.size(); i++)
		{
			SampleEntry sample = samples.get(i);
			TelemetryType telemetryType = sample.getType();
			Map<String, HeapSizeChart> map = selectMap(telemetryType);
			// Types other than the four memory kinds are skipped here, so resolveMetric below
			// never sees them.
			if (map == null)
				continue;
			HeapSizeChart item = getOrCreateItem(sample, map);
			Metric metric = resolveMetric(telemetryType);
			int[] vals = values.get(i);
			item.getSeries(metric).add(vals, times);
			// Runs for every pool sample, heap or non-heap, and also appends to that pool's own
			// FREE series.
			int[] freeVals = computeFreeSeries(item, statsReply);
			if (map == secondaryStats)
			{
				accumulate(totalsMap, metric, vals);
				if (freeVals != null)
					accumulate(totalsMap, SizeSeries.FREE, freeVals);
			}
		}
		for (Map.Entry<Metric, int[]> entry : totalsMap.entrySet())
		{
			Series series = totalStats.getSeries(entry.getKey());
			series.add(entry.getValue(), times);
		}
		// Listeners of totalStats are told only when at least one non-heap pool contributed.
		if (totalsMap.size() > 0)
			totalStats.notifyListeners();
	}

	/**
	 * The first array seen for a metric is stored as the running total itself. Each later array is
	 * added into it element by element, e.g. [3,4] then [1,1] gives [4,5]. An array shorter than
	 * the total is skipped so indexing stays in range, and a longer one adds only its leading
	 * part.
	 */
	protected void accumulate(Map<Metric, int[]> totalsMap, Metric metric, int[] values)
	{
		int[] totals = totalsMap.get(metric);
		if (totals == null)
			totalsMap.put(metric, values);
		else
		{
			if (values.length < totals.length)
				return;
			for (int i = 0; i < totals.length; i++)
				totals[i] += values[i];
		}
	}

	private Metric resolveMetric(TelemetryType telemetryType)
	{
		switch (telemetryType)
		{
			case MEMORY_HEAP_COMMITED:
			case MEMORY_NON_HEAP_COMMITED:
				return SizeSeries.TOTAL;
			case MEMORY_HEAP_USED:
			case MEMORY_NON_HEAP_USED:
				return SizeSeries.USED;
		}
		throw new RuntimeException(telemetryType.toString());
	}

	private Map<String, HeapSizeChart> selectMap(TelemetryType telemetryType)
	{
		switch (telemetryType)
		{
			case MEMORY_HEAP_COMMITED:
			case MEMORY_HEAP_USED:
				return primaryStats;
			case MEMORY_NON_HEAP_COMMITED:
			case MEMORY_NON_HEAP_USED:
				return secondaryStats;
		}
		return null;
	}

	/**
	 * A pool chart is created the first time a sample name appears. Its maximum is the sample's
	 * max value divided by 1024 and cast to int, e.g. 2097152 gives 2048, and later samples do not
	 * change it.
	 */
	private HeapSizeChart getOrCreateItem(SampleEntry sample, Map<String, HeapSizeChart> map)
	{
		String key = sample.getName();
		HeapSizeChart item = map.get(key);
		if (item == null)
		{
			item = new HeapSizeChart(getSession());
			item.setMaximum((int) (sample.getMaxValue() / 1024));
			map.put(key, item);
		}
		return item;
	}

	/**
	 * Returns null while the pool's committed and used series differ in size, e.g. after only one
	 * of the two has arrived, or when the reply has no times. Otherwise it makes one free value
	 * per time, continuing from the end of the FREE series. With 10 committed and used values and
	 * 7 free values, a 3-sample reply yields committed minus used at positions 7, 8 and 9.
	 * Positions at or past the committed size stay 0.
	 */
	private int[] computeFreeSeries(HeapSizeChart item, ClassLoadResponse statsReply)
	{
		Series committedSeries = item.getSeries(SizeSeries.TOTAL);
		SampleBuffer committedValues = committedSeries.getBuffer();

		Series usedSeries = item.getSeries(SizeSeries.USED);
		SampleBuffer usedValues = usedSeries.getBuffer();

		if (committedValues.getSize() != usedValues.getSize())
			return null;

		Series freeSeries = item.getSeries(SizeSeries.FREE);
		int committedIndex = committedValues.getSize();
		int freeIndex = freeSeries.getBuffer().getSize();
		int length = statsReply.getTimes().length;
		if (length <= 0)
			return null;
		int[] freeData = new int[length];
		for (int i = 0; i < freeData.length; i++)
			if (freeIndex + i < committedIndex)
				freeData[i] = committedValues.getValues()[freeIndex + i] - usedValues.getValues()[freeIndex + i];
		freeSeries.add(freeData, statsReply.getTimes());
		item.notifyListeners();
		return freeData;
	}

	/**
	 * The order here must match read: both maps, then totals, then the inherited state.
	 */
	public void write(DataOutput out) throws IOException
	{
		writeMap(out, primaryStats);
		writeMap(out, secondaryStats);
		totalStats.write(out);
		super.write(out);
	}

	public boolean read(DataInput in, int version) throws IOException
	{
		if (in == null)
			return false;
		// Data before version 14 holds only the inherited state, so the pool maps and totals are
		// left as they are.
		if (version >= 14)
		{
			readMap(primaryStats, in, version, HeapSizeChart.class);
			readMap(secondaryStats, in, version, HeapSizeChart.class);
			totalStats.read(in, version);
		}

		return super.read(in, version);
	}

	/**
	 * The argument must be a HeapStatistics, or the cast throws ClassCastException after the
	 * inherited state has already been copied.
	 */
	@Override
	public void copyFrom(StatsContainer toCopy)
	{
		super.copyFrom(toCopy);
		HeapStatistics strategy = (HeapStatistics) toCopy;
		copyMap(this.primaryStats, strategy.primaryStats, HeapSizeChart.class);
		copyMap(this.secondaryStats, strategy.secondaryStats, HeapSizeChart.class);
		totalStats.copyFrom(strategy.totalStats);
	}
}

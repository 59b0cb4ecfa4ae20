package com.zendeno.core.model;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import com.zendeno.core.model.stats.SeriesKey;
import com.zendeno.core.util.ThemeColors;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Timestamps and values for a single 'series' within a metric model */
public class MetricSeries extends DataSeries {
	private MetricModel model;
	private SeriesKey key;
	private Color color;
	private String name;
	private long peakValue = 0;
	private boolean darkTheme;
	/**
	 * 0 makes the series present in every data version.
	 */
	private int firstVisibleLevel = 0;

	/** Store collection of data points over time. */
	public MetricSeries(MetricModel model, SeriesKey key) {
		this.model = model;
		this.key = key;
		this.name = key.toString();

		// init buffer after the model is set, since createValueStorage uses it
		init();
	}

	@Override
	protected boolean shouldInitOnCreate() {
		// init() is called by the constructor once the fields are set
		return false;
	}

	public boolean existsInVersion(int version) {
		// series data is only present from this data version on
		return version >= firstVisibleLevel;
	}

	@Override
	public void reset() {
		super.reset();
		peakValue = 0;
	}

	public MetricSeries setStartLevel(int firstVisibleLevel) {
		this.firstVisibleLevel = firstVisibleLevel;
		return this;
	}

	public MetricModel getModel() {
		return model;
	}

	/* public methods */

	public SeriesKey getKey() { return key; }
	public String getName() { return this.name; }

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		// set color on demand, recomputed when the theme changes
		// override theme color mapping if shading was specified
		boolean prevDarkTheme = darkTheme;
		darkTheme = ThemeColors.isDarkTheme();
		if (color == null || darkTheme != prevDarkTheme) {
			color = ThemeColors.getColor(key.getColorKey());
			if (model.usesColorShading()) {
				color = ColorShading.shade(color);
			}
		}
		return color;
	}

	/** max value recorded by series. */
	public long getPeakValue() {
		return this.peakValue;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/* protected methods */
	@Override
	synchronized public void appendPoints(LongList array, IntList timestamps, int pointShift, int timeShift) {
		super.appendPoints(array, timestamps, pointShift, timeShift);

		// update series peak value
		for (int i = 0; i < array.size(); i ++) {
			peakValue = Math.max(peakValue, array.getLong(i));
		}
		model.updateLastTimestamp(this.peakValue);

		DataSeries.PointBuffer buffer = getBuffer();
		IntList times = buffer.getTimes();

		// The model's min/max range is fed the first and last buffered timestamps. An empty buffer
		// contributes 0 to 100.
		if (buffer.getSize() == 0) {
			model.updateMinValue(0);
			model.updateMaxValue(100);
		} else {
			model.updateMinValue(times.getInt(0));
			model.updateMaxValue(times.getInt(buffer.getSize() - 1));
		}
	}

	@Override
	public void writeTo(DataOutput out) throws IOException {
		// The peak goes before the points; readFrom reads it back in the same order.
		out.writeLong(this.peakValue);
		super.writeTo(out);
	}

	/** Load persisted profiling data. */
	@Override
	public boolean readFrom(DataInput in, int version) throws IOException {
		// Data versions before 43 stored the peak as an int.
		if (version < 43) {
			this.peakValue = in.readInt();
		} else {
			this.peakValue = in.readLong();
		}
		return super.readFrom(in, version);
	}

	@Override
	protected int getGroupSize() {
		// Each group of 4 points is compacted into at most 2: max, then min.
		return 4;
	}

	@Override
	protected void aggregate(int at, LongList array, IntList timestamps, long agg[]) {
		// Long.MIN_VALUE is the "no value" marker. Inputs equal to it are ignored, and a min set
		// to it makes compaction emit only the max. Groups [3, 7, 7, 5] give {7, 3}; [4, 4, 4, 4]
		// give {4, MIN_VALUE}, one point.
		long maxAsyncIORate = Long.MIN_VALUE;
		long minAsyncIORate = Long.MAX_VALUE;

		int gSize = getGroupSize();
		for (int j = 0; j < gSize; j++) {
			long a = array.getLong(at + j);
			// filter out out-of-range values
			if (a != Long.MIN_VALUE) {
				maxAsyncIORate = Math.max(a, maxAsyncIORate);
				minAsyncIORate = Math.min(a, minAsyncIORate);
			}
		}

		if (minAsyncIORate == Long.MAX_VALUE) {
			minAsyncIORate = Long.MIN_VALUE; // no values in range
		} else if (maxAsyncIORate == minAsyncIORate) {
			minAsyncIORate = Long.MIN_VALUE; // only 1 value in range
		}

		agg[0] = maxAsyncIORate;
		agg[1] = minAsyncIORate;
	}

	/**
	 * The point buffer is shared with the original, not duplicated; only the peak is copied as a
	 * value.
	 */
	public void copySeriesFrom(MetricSeries original) {
		super.copyFrom(original);

		peakValue = original.peakValue;
	}

	@Override
	protected LongList createValueStorage(int size) {
		// The model chooses the storage type. model is assigned before init() runs, which is why
		// the constructor defers init.
		return this.model.usesIntStorage() ?
				new LongArrayList(size) : super.createValueStorage(size);
	}
}

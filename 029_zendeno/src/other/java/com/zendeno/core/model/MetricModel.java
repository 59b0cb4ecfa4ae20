/*
 * Keeps the series of one metric graph in an insertion-ordered map keyed by series id, plus a last
 * timestamp and an int min/max range, and reports changes to weakly held CallContext listeners.
 * markChanged sets a flag that notifyListeners passes in one MetricChangeEvent and then clears.
 * writeTo and readFrom share one layout: last timestamp, min and max scaled by 10000, a series
 * count, then each id and that series' own data. Display helpers scale raw values and pick unit
 * labels by the model's TelemetryType.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.stats.SeriesKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/** Model holding the data series of a metric graph and notifying listeners of changes. */
public abstract class MetricModel {
	private final ModelContext context;
	/**
	 * Weak references let a listener be collected without unregistering; removeListener also
	 * prunes cleared entries while looking for the given one.
	 */
	private final LinkedList<WeakReference<CallContext>> listeners = new LinkedList<>();
	private LinkedHashMap<Integer, MetricSeries> series = new LinkedHashMap<>();
	private long lastTimestamp;
	private int minValue, maxValue;
	/**
	 * notifying is true only inside notifyListeners, and while it is set addListener and
	 * removeListener return at once, so a listener that registers or unregisters from its callback
	 * is ignored instead of changing the list being iterated.
	 */
	private boolean notifying, changed;

	public MetricModel(ModelContext context) {
		this.context = context;
		resetRange();
	}

	protected void markChanged() {
		changed = true;
	}

	public void addListener(CallContext listener) {
		synchronized (listeners) {
			// NB: no mutation of listeners array while notifying
			if (notifying) {
				return;
			}

			// Removing first keeps each listener in the list at most once and moves a re-added
			// listener to the end of the notification order.
			removeListener(listener);
			listeners.addLast(new WeakReference<>(listener));
		}
	}

	public void removeListener(CallContext listener) {
		synchronized (listeners) {
			// NB: no mutation of listeners array while notifying
			if (notifying) {
				return;
			}

			listeners.removeIf(ref -> (ref.get() == listener || ref.get() == null));
		}
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void updateLastTimestamp(long timestamp) {
		lastTimestamp = Math.max(lastTimestamp, timestamp);
	}

	public int getMinValue() {
		return minValue;
	}

	public void updateMinValue(int value) {
		minValue = Math.min(minValue, value);
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void updateMaxValue(int value) {
		// Zero is skipped, so a zero value never raises the max above its Integer.MIN_VALUE start.
		if (value != 0) {
			maxValue = Math.max(maxValue, value);
		}
	}

	public Iterator<MetricSeries> seriesIterator() {
		return series.values().iterator();
	}

	public TelemetryType getUnit() {
		return TelemetryType.PLAIN;
	}

	public double getUnitScale() {
		if (getUnit() == TelemetryType.PERCENT) {
			return 100.;
		}
		return 1.;
	}

	public double getBaseScale() {
		return 1.;
	}

	/**
	 * For BYTES with unit scale 1, value 2_500_000 and scale 2: the value is at least 1_000_000
	 * but below 1_000_000_000, so the result is 5_000_000 / 1_000_000 = 5. With unit scale 100,
	 * actualScale is 0.01 and every threshold grows a hundredfold.
	 */
	public long toDisplayValue(int scale, long value) {
		double actualScale = 1 / getUnitScale();
		TelemetryType unit = getUnit();
		if (unit == TelemetryType.BYTES) {
			long l = scale * value;
			if (value >= 1_000_000_000 / actualScale) {
				return l / 1_000_000_000L;
			} else if (value >= 1_000_000 / actualScale) {
				return l / 1_000_000L;
			} else if (value >= 1_000 / actualScale) {
				return l / 1_000L;
			}
			return l;
		} else if (unit == TelemetryType.NANOSECONDS
		|| unit == TelemetryType.MICROSECONDS
		|| unit == TelemetryType.MILLISECONDS) {
			long l = scale * value;
			if (value >= 1_000_000 / actualScale) {
				return l / 1_000_000L;
			} else if (value >= 1_000 / actualScale) {
				return l / 1_000L;
			}
			return l;
		}
		return scale * value;
	}

	public String getUnitLabel(long value) {
		// Thresholds are divided by the base-to-unit scale ratio; with both scales 1, a
		// NANOSECONDS value of 2_000_000 is at least 1_000_000 but below 1_000_000_000, so the
		// label is ms.
		double scale = getBaseScale() / getUnitScale();
		TelemetryType unit = getUnit();
		if (unit == TelemetryType.BYTES) {
			if (value >= 1_000_000_000 / scale) {
				return "GB";
			} else if (value >= 1_000_000 / scale) {
				return "MB";
			} else if (value >= 1_000 / scale) {
				return "kB";
			}
			return CoreMessages.getString("size.scale.bytes");
		} else if (unit == TelemetryType.PERCENT) {
			return "%";
		} else if (unit == TelemetryType.NANOSECONDS) {
			if (value >= 1_000_000_000 / scale) {
				return "s";
			} else if (value >= 1_000_000 / scale) {
				return "ms";
			} else if (value >= 1_000 / scale) {
				return "\u00B5s";
			}
			return "ns";
		} else if (unit == TelemetryType.MICROSECONDS) {
			if (value >= 1_000_000 / scale) {
				return "s";
			} else if (value >= 1_000 / scale) {
				return "ms";
			}
			return "\u00B5s";
		} else if (unit == TelemetryType.MILLISECONDS) {
			if (value >= 1_000 / scale) {
				return "s";
			}
			return "ms";
		}
		return "";
	}

	public void reset() {
		Iterator<MetricSeries> it = seriesIterator();
		while (it.hasNext()) {
			MetricSeries series = it.next();
			series.reset();
		}
		resetRange();
	}

	public boolean usesColorShading() {
		return true;
	}

	public boolean usesIntStorage() {
		return false;
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeLong(lastTimestamp);
		// min and max are written as longs multiplied by 10000, and readFrom divides by 10000 to
		// restore the ints.
		out.writeLong(minValue * 10000L);
		out.writeLong(maxValue * 10000L);
		out.writeInt(series.size());
		for (Map.Entry<Integer, MetricSeries> entry : series.entrySet()) {
			out.writeInt(entry.getKey());
			entry.getValue().writeTo(out);
		}
	}

	/** Load persisted metric data. */
	public boolean readFrom(DataInput in, int version) throws IOException {
		if (in == null) {
			return false;
		}
		// Data versions below 43 hold the last timestamp as an int, newer ones as a long.
		if (version < 43) {
			lastTimestamp = in.readInt();
		} else {
			lastTimestamp = in.readLong();
		}
		minValue = (int) (in.readLong() / 10_000L);
		maxValue = (int) (in.readLong() / 10_000L);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Integer code = in.readInt();
			// Entries are looked up, not created, so each stored id must match a series the
			// subclass has already added.
			MetricSeries seriesEntry = series.get(code);

			if (seriesEntry.existsInVersion(version)) {
				seriesEntry.readFrom(in, version);
			}
		}

		notifyListeners();
		return false;
	}

	/*
	 * protected methods
	 */
	protected ModelContext getContext() { return context; }
	protected boolean isRecordingEnabled() { return getContext().getSession().isRecording(); }

	protected void clearSeries() {
		series.clear();
	}

	protected void addSeries(MetricSeries seriesEntry) {
		series.put(seriesEntry.getKey().getId(), seriesEntry);
	}

	public MetricSeries getSeries(SeriesKey key) {
		return series.get(key.getId());
	}

	public LinkedHashMap<Integer, MetricSeries> getSeriesMap() {
		return series;
	}

	/** Notify listeners of data change. */
	public void notifyListeners() {
		synchronized (listeners) {
			// NB: no mutation of listeners array while notifying
			notifying = true;
			// The event takes the current changed flag before it is cleared, so each change is
			// reported once; the finally block lets the listener list change again even if a
			// listener throws.
			try {
				MetricChangeEvent ev = new MetricChangeEvent(this, changed);
				changed = false;
				for (WeakReference<CallContext> ref : listeners) {
					CallContext cc = ref.get();
					if (cc != null) {
						cc.metricsChanged(ev);
					}
				}
			} finally {
				notifying = false;
			}
		}
	}

	private void resetRange() {
		lastTimestamp = 0;
		// Starting min at Integer.MAX_VALUE and max at Integer.MIN_VALUE makes the first update of
		// each replace it.
		minValue = Integer.MAX_VALUE;
		maxValue = Integer.MIN_VALUE;
	}

	public synchronized void copyFrom(MetricModel original) {
		lastTimestamp = original.lastTimestamp;
		minValue = original.minValue;
		maxValue = original.maxValue;

		series.clear();
		for (Map.Entry<Integer, MetricSeries> entry : original.series.entrySet()) {
			MetricSeries seriesEntry = entry.getValue();
			// Each copy is a new MetricSeries owned by this model, but copySeriesFrom shares the
			// original's point buffer object rather than copying its points.
			MetricSeries copy = new MetricSeries(this, seriesEntry.getKey());
			copy.copySeriesFrom(seriesEntry);
			series.put(entry.getKey(), copy);
		}

		notifyListeners();
	}

	public boolean isRealtime() {
		return false;
	}
}

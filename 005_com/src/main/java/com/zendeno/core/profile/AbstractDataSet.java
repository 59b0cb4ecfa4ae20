/*
 * Holds a chart's series in insertion order, keyed by descriptor index, with running max, min and
 * total values, unit helpers, binary persistence and weakly held SeriesLabel listeners. The
 * setters only widen the totals: max and total grow, min shrinks, until resetTotals restores the
 * starting values. fireDataChanged sends each live listener a SessionEvent that carries the
 * changed flag, then clears it. A listener that adds or removes listeners during that call is
 * ignored, so the list never changes while it is iterated.
 */
package com.zendeno.core.profile;

import com.zendeno.core.model.ModelListener;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.stats.Line;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class AbstractDataSet
{
	private final ModelListener owner;
	/**
	 * Weak references keep listeners collectable; cleared ones are pruned whenever a listener is
	 * added or removed.
	 */
	private final LinkedList<WeakReference<SeriesLabel>> listeners;
	private LinkedHashMap<Integer, SessionSeries> entries;
	private long maxValue;
	private int minValue;
	private int totalValue;
	private boolean notifying;
	private boolean changed;

	public AbstractDataSet(ModelListener owner) {
		this.listeners = new LinkedList<>();
		this.entries = new LinkedHashMap<>();
		this.owner = owner;
		resetTotals();
	}

	protected void markChanged() {
		this.changed = true;
	}

	public void addListener(SeriesLabel listener) {
		synchronized (this.listeners) {
			if (this.notifying)
				return;
			// Removing first prevents duplicates and purges cleared references.
			removeListener(listener);
			this.listeners.addLast(new WeakReference<>(listener));
		}
	}

	public void removeListener(SeriesLabel listener) {
		synchronized (this.listeners) {
			if (this.notifying)
				return;
			this.listeners.removeIf(reference ->
					reference.get() == listener || reference.get() == null
			);
		}
	}

	public long getMaxValue() {
		return this.maxValue;
	}

	public void setMaxValue(long maxValue) {
		this.maxValue = Math.max(this.maxValue, maxValue);
	}

	public int getMinValue() {
		return this.minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = Math.min(this.minValue, minValue);
	}

	public int getTotalValue() {
		return this.totalValue;
	}

	public void setTotalValue(int totalValue) {
		// Zero is ignored, so it never replaces the starting value.
		if (totalValue != 0)
			this.totalValue = Math.max(this.totalValue, totalValue);
	}

	public Iterator<SessionSeries> entryIterator() {
		return this.entries.values().iterator();
	}

	public Unit getUnit() {
		return Unit.PLAIN;
	}

	public double getUnitScale() {
		return (getUnit() == Unit.PERCENT) ? 100.0D : 1.0D;
	}

	public double getBaseScale() {
		return 1.0D;
	}

	/**
	 * Multiplies delta by value and divides by the power of 1000 chosen by the size of value,
	 * matching unitLabel. For BYTES, value 2,500,000 and delta 1, it returns 2, shown as "MB". The
	 * three time units only scale by 1000 or 1,000,000.
	 */
	public long scaleValue(int delta, long value) {
		double scale = 1.0D / getUnitScale();
		Unit unit = getUnit();
		if (unit == Unit.BYTES) {
			long v = delta * value;
			if (value >= 1.0E9D / scale)
				return v / 1000000000L;
			if (value >= 1000000.0D / scale)
				return v / 1000000L;
			if (value >= 1000.0D / scale)
				return v / 1000L;
			return v;
		}
		if (unit == Unit.NANOSECONDS || unit == Unit.MICROSECONDS || unit == Unit.MILLISECONDS) {
			long v = delta * value;
			if (value >= 1000000.0D / scale)
				return v / 1000000L;
			if (value >= 1000.0D / scale)
				return v / 1000L;
			return v;
		}
		return delta * value;
	}

	public String unitLabel(long v) {
		// getBaseScale enters here but not in scaleValue, so overriding it moves only the label
		// thresholds. For NANOSECONDS, v = 2,000,000 gives "ms".
		double scale = getBaseScale() / getUnitScale();
		Unit unit = getUnit();
		if (unit == Unit.BYTES) {
			if (v >= 1.0E9D / scale)
				return "GB";
			if (v >= 1000000.0D / scale)
				return "MB";
			if (v >= 1000.0D / scale)
				return "kB";
			return CoreMessages.getString("size.scale.bytes");
		}
		if (unit == Unit.PERCENT)
			return "%";
		if (unit == Unit.NANOSECONDS) {
			if (v >= 1.0E9D / scale)
				return "s";
			if (v >= 1000000.0D / scale)
				return "ms";
			if (v >= 1000.0D / scale)
				return "µs";
			return "ns";
		}
		if (unit == Unit.MICROSECONDS) {
			if (v >= 1000000.0D / scale)
				return "s";
			if (v >= 1000.0D / scale)
				return "ms";
			return "µs";
		}
		if (unit == Unit.MILLISECONDS) {
			if (v >= 1000.0D / scale)
				return "s";
			return "ms";
		}
		return "";
	}

	public void reset() {
		for (Iterator<SessionSeries> it = entryIterator(); it.hasNext(); ) {
			SessionSeries se = it.next();
			se.reset();
		}
		resetTotals();
	}

	public void write(DataOutput out) throws IOException {
		out.writeLong(this.maxValue);
		// min and total are stored times 10000 and divided back in read. max is stored as is.
		out.writeLong(this.minValue * 10000L);
		out.writeLong(this.totalValue * 10000L);
		out.writeInt(this.entries.size());
		for (Map.Entry<Integer, SessionSeries> en : this.entries.entrySet()) {
			out.writeInt((Integer) en.getKey());
			((SessionSeries) en.getValue()).write(out);
		}
	}

	public boolean read(DataInput in, int version) throws IOException {
		if (in == null)
			return false;
		// Streams of version below 43 stored max as an int.
		if (version < 43) {
			this.maxValue = in.readInt();
		} else {
			this.maxValue = in.readLong();
		}
		this.minValue = (int) (in.readLong() / 10000L);
		this.totalValue = (int) (in.readLong() / 10000L);
		int sz = in.readInt();
		for (int i = 0; i < sz; i++) {
			Integer key = Integer.valueOf(in.readInt());
			// Each key read must already have a series in entries; read builds no series. A series
			// body is read only when compact(version) returns true.
			SessionSeries series = this.entries.get(key);
			if (series.compact(version))
				series.read(in, version);
		}
		fireDataChanged();
		return false;
	}

	protected ModelListener getOwner() {
		return this.owner;
	}

	protected boolean isOwnerAccessible() {
		return getOwner().getCapabilityInfo().isFlightRecorder();
	}

	protected void clearEntries() {
		this.entries.clear();
	}

	protected void putEntry(SessionSeries series) {
		// Keyed by descriptor index, so a series with the same index replaces the earlier one, and
		// getEntry finds it through a Line's index.
		this.entries.put(Integer.valueOf(series.getDescriptor().getIndex()), series);
	}

	public SessionSeries getEntry(Line legendEntry) {
		return this.entries.get(Integer.valueOf(legendEntry.getIndex()));
	}

	public LinkedHashMap<Integer, SessionSeries> getEntries() {
		// The live map, not a copy.
		return this.entries;
	}

	public void fireDataChanged() {
		synchronized (this.listeners) {
			this.notifying = true;
			try {
				SessionEvent event = new SessionEvent(this, this.changed);
				// Cleared after the event captures it, so the next event reports false unless
				// markChanged runs again.
				this.changed = false;
				for (WeakReference<SeriesLabel> ref : this.listeners) {
					SeriesLabel reg = ref.get();
					if (reg != null)
						reg.onStateChanged(event);
				}
			} finally {
				this.notifying = false;
			}
		}
	}

	private void resetTotals() {
		this.maxValue = 0L;
		// Sentinels, so the first setMinValue and the first non-zero setTotalValue always take
		// effect.
		this.minValue = Integer.MAX_VALUE;
		this.totalValue = Integer.MIN_VALUE;
	}

	/**
	 * Totals are assigned, not widened, and each series is rebuilt with this set as owner before
	 * its state is copied.
	 */
	public synchronized void copyFrom(AbstractDataSet copyOtherSet) {
		this.maxValue = copyOtherSet.maxValue;
		this.minValue = copyOtherSet.minValue;
		this.totalValue = copyOtherSet.totalValue;
		this.entries.clear();
		for (Map.Entry<Integer, SessionSeries> en : copyOtherSet.entries.entrySet()) {
			SessionSeries sample = en.getValue();
			SessionSeries series = new SessionSeries(this, sample.getDescriptor());
			series.copyState(sample);
			this.entries.put(en.getKey(), series);
		}
		fireDataChanged();
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isStacked() {
		return false;
	}

	public boolean isCumulative() {
		return false;
	}

	/**
	 * Subclasses return true to have their series drawn in darker shades of their colors.
	 */
	public boolean useDarkerColors() {
		return false;
	}

	/**
	 * Subclasses return true when their values need the long range; the series then store longs
	 * instead of ints.
	 */
	public boolean useScaledValues() {
		return false;
	}
}

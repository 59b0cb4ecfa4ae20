/*
 * Holds a group of data point series as entries keyed by sort index, plus a count and a running
 * minimum and maximum. Subclasses register entries, and write and read stream the shared values
 * and then each entry's data in map order, so the reading side must already hold an entry for
 * every written sort index. Listeners are kept through weak references and are told after each
 * read or copy. The listener list's monitor guards them, and the notifying flag makes add and
 * remove calls made from inside a callback do nothing. Unit, scale and label methods turn raw
 * values into display units.
 */
package com.zendeno.core.statistics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.statistics.telemetry.SeriesType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Represents a set of series of data points.
 * The series of data points are held as SeriesEntries keyed by their sort index.
 *
 */
public abstract class Series {

    protected static final int MAX_SAMPLES = 1000;
    private SnapshotSource host;
    /**
     * Weak references let a listener be collected without an explicit remove; cleared references
     * are pruned on the next add or remove.
     */
    private final LinkedList<WeakReference<SeriesListener>> listeners = new LinkedList<>();
    /**
     * Insertion order is kept, so iteration and the stream follow the order entries were added.
     * Putting an entry with an existing sort index replaces the value but keeps its first
     * position.
     */
    private LinkedHashMap<Integer, SeriesEntry> entries = new LinkedHashMap<>();
    private int count;
    /**
     * resetValues sets minimum to Integer.MAX_VALUE and maximum to Integer.MIN_VALUE, as markers
     * that no value was seen yet.
     */
    private int minimum;
    private int maximum;
    private boolean notifying;

    public Series(SnapshotSource host) {
        this.host = host;
        resetValues();
    }

    public void addListener(SeriesListener seriesListener) {
        synchronized (listeners) {
            // Monitors are reentrant, so only a listener called from notifyListeners on this same
            // thread reaches here with the flag set, while other threads wait for the lock.
            // Dropping the call avoids changing the list while it is being iterated.
            if (notifying) {
                return;
            }
            // Removing first keeps one reference per listener, so adding the same listener twice
            // does not notify it twice.
            removeListener(seriesListener);
            listeners.addLast(new WeakReference<SeriesListener>(seriesListener));
        }
    }

    public void removeListener(SeriesListener listener) {
        synchronized (listeners) {
            if (notifying) {
                return;
            }
            for (Iterator<WeakReference<SeriesListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
                WeakReference<SeriesListener> ref = iterator.next();
                // Also prunes references whose listener was already collected.
                if (ref.get() == listener || ref.get() == null) {
                    iterator.remove();
                }
            }
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Only ever raises the count: setting 5 after 8 leaves 8.
     */
    public void setCount(int count) {
        this.count = Math.max(this.count, count);
    }

    public int getMinimum() {
        return minimum;
    }

    /**
     * Keeps the smaller value, so the first call after a reset replaces the Integer.MAX_VALUE
     * marker.
     */
    public void setMinimum(int minimum) {
        this.minimum = Math.min(this.minimum, minimum);
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        // Zero is ignored, so this setter never records a maximum of zero.
        if (maximum != 0) {
            this.maximum = Math.max(this.maximum, maximum);
        }
    }

    /**
     * Zero while either bound still holds its marker; otherwise, for example, minimum 5 and
     * maximum 20 give 15.
     */
    public int getRange() {
        if (minimum != Integer.MAX_VALUE && maximum != Integer.MIN_VALUE) {
            return maximum - minimum;
        } else {
            return 0;
        }
    }

    public Iterator<SeriesEntry> entryIterator() {
        return entries.values().iterator();
    }

    /**
     * Returns the values unit.
     * 
     * @return the values unit.
     */
    public Unit getUnit() {
        return Unit.PLAIN;
    }

    /**
     * Percent values use a factor of 100, all other units 1.
     */
    public int getUnitFactor() {
        if (getUnit() == Unit.PERCENT) {
            return 100;
        } else {
            return 1;
        }
    }

    /**
     * Returns the series scaling factor.
     * 
     * @return the series scaling factor.
     */
    public float getScale() {
        return 1;
    }

    /**
     * Multiplies the value by the product. For byte and microsecond units
     * the result is divided by the largest power of 1000 not above the product.
     * 
     * @param value    the value to scale.
     * @param product  the factor.
     * 
     * @return the scaled value.
     */
    public int scaleProduct(int value, int product) {
        Unit unit = getUnit();
        if (unit == Unit.BYTES) {
            // Example: value 3 and product 2000 give 6000, divided by 1000 to 6; a microsecond
            // value 2 with product 1500000 gives 3000000 / 1000000 = 3.
            int result = value * product;
            if (product >= 1000 * 1000 * 1000) {
                return result / (1000 * 1000 * 1000);
            } else if (product >= 1000 * 1000) {
                return result / (1000 * 1000);
            } else if (product >= 1000) {
                return result / 1000;
            } else {
                return result;
            }
        } else if (unit == Unit.MICROSECONDS) {
            int result = value * product;
            if (product >= 1000 * 1000) {
                return result / (1000 * 1000);
            } else if (product >= 1000) {
                return result / 1000;
            } else {
                return result;
            }
        } else

        {
            return value * product;
        }
    }

    /**
     * Returns the unit label matching the given value.<br>
     * On scalable series, the returned label depends on the
     * given value and can change if the series scale gets modified.<br>
     * On non-scalable series, the argument value has no impact.
     * 
     * @param value the value for which the label is requested.
     * 
     * @return the unit label.
     */
    public String getUnitLabel(int value) {
        Unit unit = getUnit();
        if (unit == Unit.BYTES) {
            // Thresholds are divided by the scale, so with a scale of 1000 a value of 1500 passes
            // the 1000 threshold and is labelled "MB".
            float scale = getScale();

            if (value >= 1000 * 1000 * 1000 / scale) {
                return "GB";
            } else if (value >= 1000 * 1000 / scale) {
                return "MB";
            } else if (value >= 1000 / scale) {
                return "kB";
            } else {
                return "bytes";
            }
        } else if (unit == Unit.PERCENT) {
            return "%";
        } else if (unit == Unit.MICROSECONDS) {
            float scale = getScale();

            if (value >= 1000 * 1000 / scale) {
                return "s";
            } else if (value >= 1000 / scale) {
                return "ms";
            } else {
                return "µs";
            }
        } else {
            return "";
        }
    }

    /**
     * Resets every entry first, then puts count, minimum and maximum back to their starting
     * markers.
     */
    public void reset() {
        for (Iterator<SeriesEntry> iterator = entryIterator(); iterator.hasNext(); ) {
            SeriesEntry entry = iterator.next();
            entry.reset();
        }

        resetValues();
    }

    public void write(DataOutput out) throws IOException {
        // Layout: count, minimum and maximum as longs, the entry count, then each sort index
        // followed by that entry's own data. The long width holds the markers too:
        // Integer.MAX_VALUE times 10000 fits and divides back exactly on read.
        out.writeInt(count);
        // minimum and maximum are stored multiplied by 10000
        out.writeLong(minimum * 10000L);
        out.writeLong(maximum * 10000L);

        out.writeInt(entries.size());
        for (Map.Entry<Integer, SeriesEntry> mapEntry : entries.entrySet()) {
            out.writeInt(mapEntry.getKey());
            mapEntry.getValue().write(out);
        }
    }

    /**
     * Reads the series from the given data input.
     * 
     * @param in      the data input, may be null.
     * @param version the protocol version.
     * 
     * @return always false in this implementation.
     * 
     * @throws IOException if reading fails.
     */
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }
        count = in.readInt();
        // Integer division by 10000 restores the stored int.
        minimum = (int) (in.readLong() / 10000L);
        maximum = (int) (in.readLong() / 10000L);
        int entryCount = in.readInt();
        for (int i = 0; i < entryCount; i++) {
            Integer sortIndex = in.readInt();
            // Entries come from the subclass's own entry set, so a sort index it did not create
            // fails the whole read.
            SeriesEntry entry = entries.get(sortIndex);
            if (entry == null) {
                throw new IOException("Unknown series entry: " + sortIndex);
            }
            // Entries whose appliesTo rejects the version are left unchanged and no data is read
            // for them.
            if (entry.appliesTo(version)) {
                entry.read(in, version);
            }
        }

        // Listeners are told on every read that gets past the null check, whether or not any value
        // changed.
        notifyListeners();

        return false;
    }

    protected boolean isJvmpi() {
        // True when the host reports the JVMPI agent interface version.
        return host.getVersion() == AgentInterface.JVMPI;
    }

    protected SnapshotSource getHost() {
        return host;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected void addEntry(SeriesEntry entry) {
        entries.put(entry.getSeriesType().getSortIndex(), entry);
    }

    protected void removeEntry(SeriesType type) {
        entries.remove(type.getSortIndex());
    }

    public SeriesEntry getEntry(SeriesType type) {
        return entries.get(type.getSortIndex());
    }

    public boolean isCumulative() {
        return true;
    }

    /**
     * Returns the live map, so changes made by callers change this series.
     */
    public LinkedHashMap<Integer, SeriesEntry> getEntries() {
        return entries;
    }

    /**
     * Callbacks run while the list's lock is held and with the flag set, so listeners cannot add
     * or remove during notification; cleared references are skipped, not removed.
     */
    public void notifyListeners() {
        synchronized (listeners) {
            notifying = true;
            try {
                SeriesEvent event = new SeriesEvent(this);
                for (Iterator<WeakReference<SeriesListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
                    WeakReference<SeriesListener> weakReference = iterator.next();
                    SeriesListener listener = weakReference.get();
                    if (listener != null) {
                        listener.onChanged(event);
                    }
                }
            } finally {
                // Cleared in finally so a listener that throws does not leave add and remove
                // disabled.
                notifying = false;
            }

        }
    }

    private void resetValues() {
        count = 0;
        minimum = Integer.MAX_VALUE;
        maximum = Integer.MIN_VALUE;
    }

    /**
     * Replaces entries with new ones owned by this series, each with the source entry's type and
     * copied contents, under the same keys and in the same order. It synchronizes on this series,
     * not on the source.
     */
    public synchronized void copyFrom(Series source) {
        this.count = source.count;
        this.minimum = source.minimum;
        this.maximum = source.maximum;

        entries.clear();
        for (Map.Entry<Integer, SeriesEntry> mapEntry : source.entries.entrySet()) {
            SeriesEntry seriesEntry = mapEntry.getValue();
            SeriesEntry entry = new SeriesEntry(this, seriesEntry.getSeriesType());
            entry.copyFrom(seriesEntry);
            entries.put(mapEntry.getKey(), entry);
        }

        notifyListeners();
    }

}

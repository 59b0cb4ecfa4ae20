/*
 * Base class for the telemetry statistics. Each subclass builds its graph series in initSeries,
 * and reload clears and rebuilds them at construction, before load and before copyFrom. onResponse
 * hands each incoming SessionStatusMessage to the subclass's applyResponse and then calls update.
 * The class also supplies the y-axis helpers (tick value, divisor, unit suffix, maximum and number
 * format) and helpers that save, load, copy or sum maps of per-name statistics or per-series
 * arrays.
 */
package com.zendeno.core.stats;

import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractStatistic extends AbstractOverheadPage implements ResponseListener {

    /**
     * Default one-decimal format, shared by every instance until setFormat replaces valueFormat.
     */
    protected static final DecimalFormat format = new DecimalFormat("#0.0");

    private StatisticType type;

    private DecimalFormat valueFormat = format;

    public AbstractStatistic(SessionOwner feature, StatisticType type) {
        super(feature);
        this.type = type;
        // reload runs here before a subclass constructor body has set its own fields, so
        // initSeries sees them at default values. ClassTracker calls reload again once className
        // is set.
        if (shouldRefresh()) {
            reload();
        }
    }

    /**
     * Subclasses may return false so that the constructor builds no series.
     */
    protected boolean shouldRefresh() {
        return true;
    }

    public abstract Series getDefaultSeries();

    protected abstract void initSeries();

    public StatisticType getType() {
        return type;
    }

    public void reload() {
        clearSeries();
        initSeries();
    }

    @Override
    public boolean load(DataInput dataInput, int version) throws IOException {
        // reload clears and rebuilds the series before the superclass reads the stream, so no
        // earlier samples are left in them.
        reload();
        return super.load(dataInput, version);
    }

    @Override
    public void copyFrom(AbstractOverheadPage overheadPage) {
        // Rebuilds the series before the superclass copies the other page into them.
        reload();
        super.copyFrom(overheadPage);
    }

    @Override
    public synchronized void onResponse(ResponseEvent responseEvent) {
        // A response that is not a SessionStatusMessage fails this cast with ClassCastException.
        // update runs only after the subclass has stored the new values.
        applyResponse((SessionStatusMessage) responseEvent.getResponse());
        update();
    }

    protected abstract void applyResponse(SessionStatusMessage message);

    /**
     * Graph value at y-axis tick i: i steps of the unit value.
     */
    public int getTickValue(int i, int unitValue) {
        return i * unitValue;
    }

    /**
     * Display divisor applied after the scale: bytes are shown in MB, everything else as is.
     */
    public int getDivisor() {
        return getUnit() == Unit.BYTES ? 1000000 : 1;
    }

    /**
     * Unit text of the y-axis labels; it matches getDivisor.
     */
    public String getUnitSuffix(int unitValue) {
        Unit unit = getUnit();
        if (unit == Unit.BYTES) return "MB";
        if (unit == Unit.PERCENT) return "%";
        if (unit == Unit.PER_SECOND) return "per sec.";
        if (unit == Unit.MILLISECONDS) return "ms";
        // Any other unit gets an empty suffix.
        if (unit == Unit.MICROSECONDS) return "\u00b5s";
        if (unit == Unit.NANOSECONDS) return "ns";
        return "";
    }

    /**
     * Largest value of the enabled series; for a cumulative data set the series maxima are added,
     * since the series are drawn stacked.
     */
    public synchronized int getMaxValue() {
        // Example: two series with maxima 5 and 7 give 12 when cumulative and 7 otherwise. With no
        // series the result is 0.
        int max = 0;
        for (Iterator it = seriesIterator(); it.hasNext();) {
            // Each element of seriesIterator is a graph SeriesData, whose getData returns the
            // model2 data that holds the raw values.
            com.zendeno.core.model2.SeriesData data = ((com.zendeno.core.graph.SeriesData) it.next()).getData();
            int[] values = data.getValues();
            int seriesMax = 0;
            // Only the first getSize entries count. Because seriesMax starts at 0, a series with
            // only negative values contributes 0.
            for (int i = 0; i < data.getSize(); i++) {
                seriesMax = Math.max(seriesMax, values[i]);
            }
            max = isCumulative() ? max + seriesMax : Math.max(max, seriesMax);
        }
        return max;
    }

    /**
     * Format of the shown values: "#0.0" unless setFormat chose another number of decimals.
     */
    public DecimalFormat getFormat(double showValue) {
        return valueFormat;
    }

    /**
     * Shows the values with the given number of decimals; 0 shows whole numbers.
     */
    public void setFormat(int decimals) {
        // Example: 2 decimals builds "#0.00", so 3.14159 shows as 3.14. A value of 0 or below
        // gives "#0".
        StringBuilder pattern = new StringBuilder("#0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        valueFormat = new DecimalFormat(pattern.toString());
    }

    protected void writeMap(DataOutput dataOutput, Map map) throws IOException {
        // The layout is the entry count, then for each entry its key as UTF followed by the
        // statistic's own save output. readMap reads it back in the same order. Keys must be
        // Strings and values AbstractStatistics, or the casts throw.
        dataOutput.writeInt(map.size());
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            dataOutput.writeUTF( (String) entry.getKey());
            ( (AbstractStatistic) entry.getValue()).save(dataOutput);
        }
    }

    /**
     * The map is cleared first, so its old contents are replaced, not merged. The class must have
     * a public constructor taking just a SessionOwner; any reflection failure is rethrown unchecked.
     */
    protected void readMap(Map map, DataInput dataInput, int version, Class clazz) throws IOException {
        map.clear();
        int count = dataInput.readInt();
        for (int i = 0; i < count; i++) {
            String key = dataInput.readUTF();
            try {
                // Each instance gets this statistic's feature and then reads its own part of the
                // stream. Its constructor may already call reload, and load calls it again.
                AbstractStatistic heap = (AbstractStatistic) clazz.getConstructor( new Class[] { SessionOwner.class }).newInstance(
                        new Object[] {getFeature()});
                heap.load(dataInput, version);
                map.put(key, heap);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    protected void copyMap(Map map, Map source, Class clazz) {
        // The map is cleared first, so its old contents are replaced. Keys are shared with the
        // source, but each value is a new instance of clazz filled by copyFrom. A reflection
        // failure is rethrown unchecked.
        map.clear();
        for (Iterator it = source.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            AbstractStatistic heap = (AbstractStatistic) entry.getValue();
            try {
                AbstractStatistic copy = (AbstractStatistic) clazz.getConstructor( new Class[] { SessionOwner.class }).newInstance(
                        new Object[] {getFeature()});
                copy.copyFrom(heap);
                map.put(entry.getKey(), copy);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    protected void addValues(Map map, Series kind, int[] values) {
        int[] current = (int[]) map.get(kind);
        // The first array for a kind is stored as given, not copied, and later calls add into that
        // same array.
        if (current == null) {
            map.put(kind, values);
        } else {
            // Example: {1, 2} then {3, 4} leaves {4, 6}. A later array shorter than the stored one
            // is skipped entirely, and extra elements of a longer one are dropped.
            if (values.length < current.length) return;
            for (int i = 0; i < current.length; i++) {
                current[i] += values[i];
            }
        }
    }
}

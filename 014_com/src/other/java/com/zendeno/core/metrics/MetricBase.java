/*
 * Common base for metrics that listen for profiling snapshots. A subclass declares its series in
 * createSeries, picks the primary one, and converts a snapshot into values in applyData. refresh
 * clears and rebuilds the series; it runs on construction, before read and before copyFrom.
 * Helpers serialize, deserialize and deep-copy maps of nested metrics.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.profiling.listener.ProfilingEvent;
import com.zendeno.core.profiling.listener.ProfilingListener;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.Metric;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.snapshot.ProfilingData2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

public abstract class MetricBase extends Metric implements ProfilingListener {
    protected static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.0");

    private ComparisonType type;

    /**
     * refresh runs here, before subclass constructors and field initializers. createSeries must
     * therefore not depend on subclass fields unless isRefreshedOnConstruct returns false.
     */
    public MetricBase(ClassLoadObserver classLoadObserver, ComparisonType type) {
        super(classLoadObserver);
        this.type = type;
        if (isRefreshedOnConstruct()) {
            refresh();
        }
    }

    protected boolean isRefreshedOnConstruct() {
        return true;
    }

    public abstract Series getPrimarySeries();

    protected abstract void createSeries();

    public ComparisonType getType() {
        return type;
    }

    public void refresh() {
        clearSeries();
        createSeries();
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        refresh();
        return super.read(in, version);
    }

    @Override
    public void copyFrom(MetricState source) {
        refresh();
        super.copyFrom(source);
    }

    @Override
    public synchronized void profilingDataAvailable(final ProfilingEvent event) {
        final ProfilingData2 profilingData = (ProfilingData2) event.getData();
        applyData(profilingData);

        notifyListeners();
    }

    protected abstract void applyData(ProfilingData2 profilingData);

    /**
     * Ignores scale: the one-decimal pattern formats 7 as 7.0 for every caller.
     */
    public DecimalFormat getFormat(double scale) {
        return PERCENT_FORMAT;
    }

    /**
     * Format: entry count, then for each entry the key and the element's own write output.
     */
    protected void writeMap(DataOutput out, Map<String, ? extends MetricBase> map) throws IOException {
        out.writeInt(map.size());
        for (final Map.Entry<String, ? extends MetricBase> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
    }

    protected <T extends MetricBase> void readMap(Map<String, T> map, DataInput in, int version, Class<T> elementType) throws IOException {
        map.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            final String key = in.readUTF();

            final T element;
            try {
                // Each element type needs a public constructor taking a ClassLoadObserver. Any
                // failure, including an IOException from the element's read, is rethrown unchecked
                // and leaves earlier entries in the map.
                element = elementType.getConstructor(ClassLoadObserver.class).newInstance(getContext());
                element.read(in, version);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            map.put(key, element);
        }
    }

    protected <T extends MetricBase> void copyMap(Map<String, T> map, Map<String, T> source, Class<T> elementType) {
        map.clear();
        for (final Map.Entry<String, T> entry : source.entrySet()) {
            final T sourceElement = entry.getValue();

            final T element;
            try {
                // Each entry becomes a fresh instance filled by copyFrom, so the two maps share no
                // element objects.
                element = elementType.getConstructor(ClassLoadObserver.class).newInstance(getContext());
                element.copyFrom(sourceElement);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            map.put(entry.getKey(), element);
        }
    }

    // adds v element-wise to the array stored for k; shorter arrays are ignored
    protected void accumulate(Map<Series, int[]> accu, Series k, int[] v) {
        final int[] accuValue = accu.get(k);
        if (accuValue == null) {
            // The first array is stored as given, not copied, so later additions change it in
            // place: [1, 2] then [3, 4] leaves [4, 6]. Extra elements of a longer array are
            // dropped.
            accu.put(k, v);
        } else {
            if (v.length < accuValue.length) {
                return;
            }
            for (int i = 0; i < accuValue.length; i++) {
                accuValue[i] += v[i];
            }
        }
    }

    public String getDisplayName() {
        return type.getDisplayName();
    }
}

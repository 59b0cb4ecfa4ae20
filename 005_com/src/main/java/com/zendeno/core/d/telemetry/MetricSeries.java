/*
 * Base for telemetry chart data sets: each subclass defines its lines in createSeries and turns a
 * TelemetryData snapshot into line data in update. Data arrives through the synchronized
 * profilingDataAvailable callback, which stores the snapshot's extras, runs update and then fires
 * a data change. refresh clears and rebuilds the lines. It runs at construction unless autoRefresh
 * returns false, on markChanged, and before the inherited read and copyFrom, so subclasses must
 * set any state createSeries reads before those calls. Helpers save, load and copy maps of named
 * child series.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SeriesDataSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

public abstract class MetricSeries extends SeriesDataSet implements DataListener {

    /**
     * Example: 3.14159 formats as 3.1, and 12 formats as 12.0.
     */
    protected final static DecimalFormat format = new DecimalFormat("#0.0");
    private TelemetryType type;
    private AllocationSettings data;

    public MetricSeries(ModelListener metaProvider, TelemetryType type) {
        super(metaProvider);
        this.type = type;
        // Runs while subclass fields still hold their default values, because subclass
        // constructors and field initializers have not run yet.
        if (autoRefresh()) {
            refresh();
        }
    }
    protected boolean autoRefresh() {
        return true;
    }

    public abstract Line defaultKey();

    protected abstract void createSeries();


    public TelemetryType getType() {
        return type;
    }

    public void refresh() {
        clearEntries();
        createSeries();
    }

    @Override
    protected void markChanged() {
        super.markChanged();
        // Any change replaces the lines with new ones from createSeries.
        refresh();
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        // The lines are rebuilt first, so they match this object's current configuration before
        // the inherited read runs.
        refresh();
        return super.read(in, version);
    }
    @Override
    public void copyFrom(AbstractDataSet other) {
        refresh();
        super.copyFrom(other);
    }

    public AllocationSettings getData() {
        return data;
    }

    public DecimalFormat getFormat() {
        return format;
    }

    @Override
    public synchronized void profilingDataAvailable(DataEvent dataevent) {
        TelemetryData telemetryData = (TelemetryData) dataevent.getData();
        // Kept so getAllocationsNote can read the sampling factor of the latest snapshot.
        data = telemetryData.getExtras();
        update(telemetryData);
        fireDataChanged();
    }
    protected abstract void update(TelemetryData telemetryData);

    public String getName() {
        return type.getDisplayName();
    }

    // Describes the recording rate when only every n-th allocation is recorded
    public String getAllocationsNote() {
        // Example: a sampling factor of 10 yields the message with 1/10, while a factor of 1 or no
        // snapshot yet yields an empty string.
        if (getType().isHistorical() && data!=null) {
            int rate = data.getSamplingFactor();
            if (rate>1)
                return CoreMessages.getString("0.allocations", new Object[]{"1/"+rate});
        }
        return "";
    }

    protected void writeSeriesMap(DataOutput out, Map<String, ? extends MetricSeries> map) throws IOException {
        // Layout: the entry count, then each name followed by that series' own written state;
        // readSeriesMap reads it back in the same order.
        out.writeInt(map.size());
        for (Map.Entry<String, ? extends MetricSeries> entry: map.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
    }
    /**
     * Each series is created through its constructor taking only a ModelListener, so the class must
     * have one; any failure is rethrown unchecked.
     */
    protected <T extends MetricSeries> void readSeriesMap(Map<String, T> map, DataInput in, int version, Class<T> cls) throws IOException {
        map.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String name = in.readUTF();
            try {
                T ms = cls.getConstructor(ModelListener.class).newInstance(getOwner());
                ms.read(in, version);
                map.put(name, ms);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    protected <T extends MetricSeries> void copySeriesMap(Map<String, T> map, Map<String, T> other, Class<T> cls) {
        map.clear();
        for (Map.Entry<String, T> entry: other.entrySet()) {
            T ms = entry.getValue();
            try {
                // A fresh instance on the same owner, so the copy holds no series object taken
                // from the source map.
                T newSeries = cls.getConstructor(ModelListener.class).newInstance(getOwner());
                newSeries.copyFrom(ms);
                map.put(entry.getKey(), newSeries);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    // Adds the counts element-wise to the stored ones; shorter count arrays are ignored
    protected void addCounts(Map<Line, int[]> values, Line key, int[] counts) {
        // The first array for a key is stored as given and later arrays are added into it.
        // Example: [1,2] then [3,4,5] give [4,6], and a following [7] is skipped.
        int[] ints = values.get(key);
        if (ints==null) {
            values.put(key, counts);
        } else if (counts.length<ints.length){
            return;
        } else {
            for (int i=0;i<ints.length;i++)
                ints[i] += counts[i];
        }
    }

}

/*
 * Base for charts that fill their series from a ClassLoadResponse. onMessage passes each event to
 * the subclass's update and then notifies listeners. read and copyFrom rebuild the series set via
 * initSeries before delegating to StatsContainer, and the map helpers save, load and clone
 * string-keyed child charts.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.event.Event;
import com.zendeno.core.comm.event.Observer;
import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.StatsContainer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

public abstract class BaseChart extends StatsContainer implements Observer {

    private StatisticsType type;

    public abstract Metric getDefaultSeries();

    protected abstract void initSeries();

    public StatisticsType getType() {
        return type;
    }

    /**
     * initSeries runs inside this constructor, before subclass field initializers and constructor
     * bodies run, so it sees those fields unset.
     */
    public BaseChart(ChartHost host, StatisticsType type) {
        super(host);
        this.type = type;
        initSeries();
    }

    public void refresh() {
        clearSeries();
        initSeries();
    }

    /**
     * Rebuilding first makes the loaded data land in a fresh series set rather than in series left
     * from earlier data.
     */
    public boolean read(DataInput dataInput, int version) throws IOException {
        refresh();
        return super.read(dataInput, version);
    }

    public void copyFrom(StatsContainer container) {
        refresh();
        super.copyFrom(container);
    }

    /**
     * 处理ClassLoadResponse消息
     */
    public synchronized void onMessage(Event event) {
        // Runs under this chart's lock, so events delivered through onMessage are applied one at a
        // time; data that is not a ClassLoadResponse fails the cast.
        ClassLoadResponse response = (ClassLoadResponse) event.getData();
        update(response);
        notifyListeners();
    }

    protected abstract void update(ClassLoadResponse response);

    protected static final DecimalFormat decimalFormat = new DecimalFormat("#0.0");

    /**
     * The value is ignored and the shared one-decimal format is returned, so 3.14159 prints as 3.1
     * and 7 as 7.0.
     */
    public DecimalFormat formatFor(double value) {
        return decimalFormat;
    }

    /**
     * Layout is the entry count, then for each entry a UTF key followed by the child's own data,
     * which is the layout readMap expects.
     */
    protected void writeMap(DataOutput dataOutput, Map<String, ? extends BaseChart> map) throws IOException {
        dataOutput.writeInt(map.size());
        for (Map.Entry e : map.entrySet()) {
            dataOutput.writeUTF((String) e.getKey());
            ((BaseChart) e.getValue()).write(dataOutput);
        }
    }

    protected <T extends BaseChart> void readMap(Map<String, T> map, DataInput dataInput, int version, Class<T> elementClass) throws IOException {
        map.clear();
        int size = dataInput.readInt();

        for (int i = 0; i < size; i++) {
            String key = dataInput.readUTF();
            try {
                // elementClass needs a public ChartHost constructor; any failure, including an
                // IOException from the child's read, is rethrown as a RuntimeException.
                BaseChart child = (BaseChart) elementClass.getConstructor(ChartHost.class).newInstance(getSession());
                child.read(dataInput, version);
                map.put(key, (T) child);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected <T extends BaseChart> void copyMap(Map<String, T> target, Map<String, T> source, Class<T> elementClass) {
        target.clear();
        for (Map.Entry e : source.entrySet()) {
            T chart = (T) e.getValue();
            try {
                // Each target entry is a new instance filled by copyFrom, not the source chart
                // itself.
                BaseChart child = (BaseChart) elementClass.getConstructor(ChartHost.class).newInstance(getSession());
                child.copyFrom(chart);
                target.put((String) e.getKey(), (T) child);
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }
        }
    }

    /**
     * The first array for a metric is stored as is; later ones are added element-wise over the
     * stored length, and one shorter than the stored array is skipped. Example: [10,20] then [5,5]
     * gives [15,25].
     */
    protected void accumulate(Map<Metric, int[]> dest, Metric group, int[] value) {
        int[] v = dest.get(group);
        if (v == null) {
            dest.put(group, value);
        } else if (value.length < v.length) {
        } else {
            for (int i = 0; i < v.length; i++)
                v[i] += value[i];
        }
    }
}

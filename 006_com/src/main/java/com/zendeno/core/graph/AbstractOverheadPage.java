package com.zendeno.core.graph;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.model2.TelemetryEvent;
import com.zendeno.core.model2.TelemetryListener;
import com.zendeno.core.stats.Series;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Telemetry data set: the series of one graph, keyed by series id in the order they were added,
 * fed for the session owner and saved to and loaded from snapshots.
 */
public abstract class AbstractOverheadPage {

    private final SessionOwner feature;
    private final LinkedHashMap seriesMap = new LinkedHashMap();
    private boolean enabled = true;
    private final List listeners = new ArrayList();

    public AbstractOverheadPage(SessionOwner feature) {
        this.feature = feature;
    }

    public SessionOwner getFeature() {
        return feature;
    }

    public Unit getUnit() {
        return Unit.PLAIN;
    }

    public float getScale() {
        return 1;
    }

    /**
     * Whether the series add up to a total (drawn stacked).
     */
    public boolean isCumulative() {
        return false;
    }

    /**
     * Whether each series is shown with its own details.
     */
    public boolean isDetailed() {
        return true;
    }

    /**
     * Whether the data set takes data; series with a filter consult it for old data.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void clearSeries() {
        seriesMap.clear();
    }

    public synchronized void addSeries(SeriesData data) {
        seriesMap.put(data.getSeries().getId(), data);
    }

    /**
     * The primary series comes first in the series order.
     */
    public synchronized void addPrimarySeries(SeriesData data) {
        LinkedHashMap rest = new LinkedHashMap(seriesMap);
        rest.remove(data.getSeries().getId());
        seriesMap.clear();
        seriesMap.put(data.getSeries().getId(), data);
        seriesMap.putAll(rest);
    }

    public synchronized SeriesData getSeriesData(Series series) {
        return (SeriesData) seriesMap.get(series.getId());
    }

    public LinkedHashMap getSeriesMap() {
        return seriesMap;
    }

    public Iterator seriesIterator() {
        return seriesMap.values().iterator();
    }

    public void enableSeries(Series series) {
        SeriesData data = getSeriesData(series);
        if (data != null) {
            data.setEnabled(true);
        }
    }

    /**
     * Listeners are held weakly, so a view that never removes itself does not keep the data set's
     * listener list growing.
     */
    public void addListener(TelemetryListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference(listener));
        }
    }

    public void removeListener(TelemetryListener listener) {
        synchronized (listeners) {
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                Object registered = ((WeakReference) it.next()).get();
                if (registered == null || registered == listener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Tells every listener that the samples changed.
     */
    public void update() {
        Object[] registered;
        synchronized (listeners) {
            registered = listeners.toArray();
        }
        TelemetryEvent event = new TelemetryEvent(this);
        for (int i = 0; i < registered.length; i++) {
            TelemetryListener listener = (TelemetryListener) ((WeakReference) registered[i]).get();
            if (listener != null) {
                listener.onTelemetryChanged(event);
            }
        }
    }

    public synchronized void reset() {
        for (Iterator it = seriesMap.values().iterator(); it.hasNext();) {
            ((SeriesData) it.next()).reset();
        }
        update();
    }

    /**
     * Each series in series order; load reads the same order.
     */
    public synchronized void save(DataOutput dataOutput) throws IOException {
        for (Iterator it = seriesMap.values().iterator(); it.hasNext();) {
            ((SeriesData) it.next()).save(dataOutput);
        }
    }

    public synchronized boolean load(DataInput dataInput, int version) throws IOException {
        if (dataInput == null) return false;
        for (Iterator it = seriesMap.values().iterator(); it.hasNext();) {
            ((SeriesData) it.next()).load(dataInput, version);
        }
        update();
        return true;
    }

    /**
     * Copies the samples of each series the other data set holds under the same id.
     */
    public synchronized void copyFrom(AbstractOverheadPage other) {
        for (Iterator it = seriesMap.values().iterator(); it.hasNext();) {
            SeriesData data = (SeriesData) it.next();
            SeriesData source = (SeriesData) other.seriesMap.get(data.getSeries().getId());
            if (source != null) {
                data.copyFrom(source);
            } else {
                data.reset();
            }
        }
        update();
    }
}

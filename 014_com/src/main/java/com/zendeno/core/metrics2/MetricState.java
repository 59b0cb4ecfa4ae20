/*
 * Shared state for a group of MetricSeries: an overall peak value, a minimum and maximum sample
 * index, and the series themselves, keyed by Series order and kept in insertion order. Series push
 * their peak and index range in through the setters, which only widen the stored values, while
 * reset and initDefaults return them to an empty range. write and read stream the state and then
 * each series in map order. read and copyFrom both end by notifying listeners, which are held as
 * weak references. Unit handling scales raw values and picks unit labels for display.
 */
package com.zendeno.core.metrics2;

import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.metrics.Series;
import com.zendeno.core.telemetry.ClassLoadObserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class MetricState
{
    private ClassLoadObserver context;
    private long peakValue;
    private int minValue, maxValue;
    /**
     * Keyed by Series.getOrder(). The LinkedHashMap's insertion order fixes both iteration order
     * and the order in which series are written.
     */
    private LinkedHashMap<Integer, MetricSeries> series = new LinkedHashMap<>();
    /**
     * True only while notifyListeners runs. Because that method holds the listeners lock, only a
     * listener on the same thread that re-enters add or remove can see it set, and that call is
     * ignored so the list is not changed under the running iterator.
     */
    private boolean notifying;

    /**
     * A List of the weak references of the listeners that are registered on this model.
     */
    private final LinkedList<WeakReference<GroupListener>> listeners = new LinkedList<WeakReference<GroupListener>>();


    public MetricState(ClassLoadObserver context)
    {
        this.context = context;
        initDefaults();
    }

    /**
     * Adds a listener to receive ChangeEvents from this model. Listeners are stored as weak references.
     * @param listener The listener which waits for events.
     */
    public void addListener( GroupListener listener )
    {
        synchronized (listeners)
        {
            if (notifying) return;

            // Removing first prevents duplicates and moves an existing registration to the end of
            // the list.
            removeListener( listener );
            listeners.addLast(new WeakReference<GroupListener>(listener));
        }
    }

    /**
     * Removes a listener.
     * @param listener The listener which will not get events anymore.
     */
    public void removeListener(GroupListener listener)
    {
        synchronized(listeners)
        {
            if (notifying) return;

            // Also drops references whose listener has been garbage-collected.
            listeners.removeIf( reference -> reference.get() == listener || reference.get() == null );
        }
    }

    public long getPeakValue()
    {
        return peakValue;
    }

    public void setPeakValue( long peakValue )
    {
        // Only raises the peak; a lower value is ignored.
        this.peakValue = Math.max(this.peakValue, peakValue);
    }

    public int getMinValue()
    {
        return minValue;
    }

    public void setMinValue(int minValue)
    {
        // Only lowers the minimum, so after initDefaults the first value passed in is taken as it
        // is.
        this.minValue = Math.min(this.minValue, minValue);
    }

    public int getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(int maxValue)
    {
        // Zero is ignored, so a last index of 0 never sets the maximum; any other value can only
        // raise it.
        if ( maxValue != 0 )
            this.maxValue = Math.max(this.maxValue, maxValue);
    }

    public Iterator<MetricSeries> seriesIterator()
    {
        return series.values().iterator();
    }

    public Unit getUnit()
    {
        return Unit.PLAIN;
    }

    public double getUnitScale()
    {
        // Percent values use a scale of 100, and every other unit uses 1.
        return (getUnit() == Unit.PERCENT) ? 100 : 1.0;

    }

    public double getScale()
    {
        return 1.0;
    }

    public long toDisplayValue(int count, long value)
    {
        double rangeFactor = 1.0 / getUnitScale();
        switch (TelemetryGroup.unitCode(getUnit())) {
            case TelemetryGroup.UNIT_BYTES:
                long v = count * value;
                // The step is chosen from value alone, but it is the product count * value that
                // gets divided. For bytes, count 3 and value 2,000,000 pass the 1.0e6 test and
                // give 6,000,000 / 1,000,000 = 6.
                if (value >= 1.0e9 / rangeFactor) v /= 1000000000;
                else if (value >= 1.0e6 / rangeFactor) v /= 1000000;
                else if (value >= 1000 / rangeFactor) v /= 1000;
                return v;

            case TelemetryGroup.UNIT_NANOSECONDS:
            case TelemetryGroup.UNIT_MICROSECONDS:
            case TelemetryGroup.UNIT_MILLISECONDS:
                v = count * value;
                if (value >= 1.0e6 / rangeFactor) v /= 1000000;
                else if (value >= 1000 / rangeFactor) v /= 1000;
                return v;
        }
        return count * value;
    }

    public String getUnitLabel(long value)
    {
        // With the default scale and unit scale of 1, 2,500,000 bytes reach the 1.0e6 step and
        // give MB, and 1,500,000,000 nanoseconds give s.
        double rangeFactor = getScale() / getUnitScale();
        switch (TelemetryGroup.unitCode(getUnit())) {
            case TelemetryGroup.UNIT_PLAIN:
                return "";
            case TelemetryGroup.UNIT_BYTES:
                if (value >= 1.0e9 / rangeFactor) return "GB";
                if (value >= 1.0e6 / rangeFactor) return "MB";
                if (value >= 1000 / rangeFactor) return "kB";
                return "bytes";
            case TelemetryGroup.UNIT_PERCENT:
                return "%";

            case TelemetryGroup.UNIT_NANOSECONDS:
                if (value >= 1.0e9 / rangeFactor) return "s";
                if (value >= 1.0e6 / rangeFactor) return "ms";
                if (value >= 1000 / rangeFactor) return "\u00b5s";
                return "ns";

            case TelemetryGroup.UNIT_MICROSECONDS:
                if (value >= 1.0e6 / rangeFactor) return "s";
                if (value >= 1000 / rangeFactor) return "ms";
                return "\u00b5s";

            case TelemetryGroup.UNIT_MILLISECONDS:
                if (value >= 1000 / rangeFactor) return "s";
                return "ms";
        }
        return "";
    }

    public void reset()
    {
        // Each series is emptied before the group range is cleared, and no listener is notified.
        for (Iterator<MetricSeries> ii = seriesIterator(); ii.hasNext(); )
            ii.next().reset();

        initDefaults();
    }

    public void write( DataOutput dos ) throws IOException
    {
        dos.writeLong(peakValue);
        // Indices are stored as longs multiplied by 10000, and read divides them back, so an index
        // of 42 is written as 420000.
        dos.writeLong(minValue * 10000L);
        dos.writeLong(maxValue * 10000L);
        
        dos.writeInt( series.size() );
        Iterator<Map.Entry<Integer, MetricSeries>> it = series.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<Integer, MetricSeries> me = it.next();
            dos.writeInt( me.getKey() );
            me.getValue().write( dos );
        }
    }
    
    public boolean read( DataInput inDis, int version ) throws IOException
    {
        boolean dirty = false;
        // A null stream leaves everything unchanged and notifies nobody.
        if (inDis == null) 
            return dirty;

        if (version < 43)
            peakValue = inDis.readInt();
        else
            peakValue = inDis.readLong();

        minValue = (int)(inDis.readLong() / 10000L);
        maxValue = (int)(inDis.readLong() / 10000L);
        
        int nEntries = inDis.readInt();
        for (int i=0; i<nEntries; i++)
        {
            Integer key = Integer.valueOf( inDis.readInt() );
            // Every key in the stream must already be registered in this state, because series are
            // looked up here, not created.
            MetricSeries timeSeries = series.get(key);
            if (timeSeries.isVisibleAt(version)) 
                timeSeries.read( inDis, version );
        }
        notifyListeners();
        // dirty is never set, so read always returns false.
        return dirty;
    }

    protected ClassLoadObserver getContext()
    {
        return context;
    }

    protected void clearSeries()
    {
        series.clear();
    }

    protected void addSeries(MetricSeries s)
    {
        // A series with the same order replaces the earlier one but keeps its original place in
        // iteration order.
        series.put(s.getKey().getOrder(), s);
    }

    public MetricSeries getSeries(Series s)
    {
        return series.get(s.getOrder());
    }

    public LinkedHashMap<Integer, MetricSeries> getSeriesMap()
    {
        return series;
    }

    /**
     * Notifies all listeners of a state change.
     */
    public void notifyListeners()
    {
        synchronized(listeners)
        {
            notifying = true;
            try
            {
                // One event, with this state as its source, goes to each live listener. Cleared
                // references are skipped but stay in the list until the next add or remove.
                final ChangeEvent2 ce = new ChangeEvent2(this);
    
                for (final Iterator<WeakReference<GroupListener>> li = listeners.iterator(); li.hasNext();)
                {
                    final GroupListener wl = li.next().get();
                    if (wl != null) wl.onGroupChanged(ce);
                }
            }
            finally
            {
                // Reset in finally so that a throwing listener does not leave add and remove
                // disabled; the exception still ends the loop.
                notifying = false;
            }
        }
    }

    /**
     * Anything which should be set at init-time or model reset
     */
    private void initDefaults()
    {
        peakValue = 0;
        // Starting from the extreme int values lets the first setMinValue and setMaxValue calls
        // take their values as they are.
        minValue = Integer.MAX_VALUE;
        maxValue = Integer.MIN_VALUE;
    }

    /**
     * Copies the given metric group state, creating new series for this state.
     * 
     * @param other
     *            The state to be copied from.
     */
    public synchronized void copyFrom( MetricState other )
    {
        peakValue = other.peakValue;
        minValue = other.minValue;
        maxValue = other.maxValue;

        series.clear();
        for ( Map.Entry<Integer, MetricSeries> e : other.series.entrySet() )
        {
            MetricSeries this_series = e.getValue();
            // New series are bound to this state, so their group link and shading follow this
            // state, while copyFrom shares the other series' buffer.
            MetricSeries new_series = new MetricSeries( this, this_series.getKey() );
            new_series.copyFrom( this_series );
            series.put( e.getKey(), new_series );
        }

        notifyListeners();
    }



    /**
     *
     * @return true if the colors of the series of this state should be darkened
     */
    public boolean usesShadedColors()
    {
        // MetricSeries reads this in its constructor and darkens its key color when it is true.
        return true;
    }

    /**
     * Whether the sample values of this metric are stored as longs.
     *
     * @return true if this metric uses longs
     */
    public boolean isLongValued() {return false;}
}

/*
 * One time series of a MetricState. It records samples through the DataSeries buffer and merges
 * pairs by averaging them. After each append it pushes its peak value and its first and last
 * sample indices up to the owning state. Its color comes from the key and is darkened when the
 * state asks for shaded colors, and its stream form is the peak value followed by the DataSeries
 * data.
 */
package com.zendeno.core.metrics2;

import com.zendeno.core.metrics.Series;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.core.util.collections2.lists.ValueCollector;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetricSeries extends DataSeries
{
    private MetricState group;
    private Series key;
    private String name;
    private Color color;
    private long peakSample = 0;
    private int visibilityLevel = 0;

    /**
     * Creates a new, empty series
     * @param group the state this series belongs to
     * @param key the series key
     */
    public MetricSeries( MetricState group, Series key )
    {
        this.group = group;
        this.key = key;
        name = key.toString();
        color = key.getColor();
        if ( group.usesShadedColors() ) color = ColorPalette.darken(color);
        // The buffer is built here rather than in the superclass constructor because createValues
        // reads group, which is still null while DataSeries is constructing.
        initBuffer();
    }

    @Override
    protected boolean shouldInitOnConstruct() { return false; }

    public boolean isVisibleAt(int version)
    {
        // With the default level of 0, the series is visible at every version from 0 up.
        return version >= visibilityLevel;
    }

    @Override
    public void reset()
    {
        super.reset();
        peakSample = 0;
    }

    public MetricSeries setVisibilityLevel(int l)
    {
        visibilityLevel = l;
        return this;
    }

    public MetricState getGroup()
    {
        return group;
    }

    public Series getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String sourceName )
    {
        name = sourceName;
    }

    public Color getColor()
    {
        return color;
    }

    public long getPeakSample()
    {
        return peakSample;
    }

    @Override
    public String toString()
    {
        return name;
    }


    @Override
    public synchronized void appendRange(Collector vs, NodeAnnotation is, int valuesOffset, int count)
    {
        super.appendRange( vs, is, valuesOffset, count );

        for (int i=0; i<vs.size(); i++) {
            // peakSample only ever grows; reset() is what returns it to 0.
            peakSample = Math.max(peakSample, vs.get(i));
        }
        group.setPeakValue( peakSample );

        // Set new min and max depending on the new start and end values.
        final Buffer buf = getBuffer();
        final NodeAnnotation ais = buf.getIndices();
        // An empty buffer widens the state's range to at least 0..100. Otherwise the first and
        // last stored indices are passed in, and the state's setters only ever widen its own
        // range.
        if ( buf.getCount() == 0 )
        {
            group.setMinValue( 0 );
            group.setMaxValue( 100 );
        }
        else
        {
            group.setMinValue( ais.get(0) );
            group.setMaxValue( ais.get(buf.getCount()-1) );
        }
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeLong(peakSample);
        super.write(out);
    }

    @Override
    public boolean read( DataInput dis, int version ) throws IOException
    {
        // Streams older than version 43 stored the peak as an int. The peak is read first to match
        // the order used by write.
        if (version < 43)
            peakSample = dis.readInt();
        else
            peakSample = dis.readLong();
        return super.read(dis, version);
    }

    @Override
    protected long computeValue( int i, Collector values, NodeAnnotation indices )
    {
        return averageAt(i, values);
    }

    public void copyFrom(MetricSeries other) {
        super.copyFrom(other);
        // The buffer object is shared with other, not copied.
        peakSample = other.peakSample;
    }

    @Override
    protected Collector createValues( int size )
    {
        // Long-valued groups get a ValueCollector, so DataSeries.write emits each value as a long
        // rather than an int.
        if (group.isLongValued()) return new ValueCollector(size, GROWTH_FACTOR);
        else return super.createValues(size);
    }
}

/*
 * Tracks a named probe's values as one line per column plus a total line, with the unit chosen
 * from the probe value type. The value type and column names are written to a stream ahead of the
 * tracker data and read back in the same order, so writeTo and readFrom must change together.
 */
package com.zendeno.core.datafeed;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.data.FeedLine;
import com.zendeno.core.data.Labels;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeValueFeed extends TrackerFeed
{

    private String[] columnNames;
    private ProbeValueType valueType;

    public ProbeValueFeed(FeedHost feedHost)
    {
        super(feedHost);
    }

    public ProbeValueFeed(FeedHost feedHost, String probeName, String[] columnNames, ProbeValueType valueType)
    {
        super(feedHost, probeName);
        this.columnNames = columnNames;
        this.valueType = valueType;

        initialize();
    }

    @Override
    public FeedType getType()
    {
        return FeedType.CONTROL_OBJECTS;
    }
    
    @Override
    public SeriesStyle getSeries()
    {
        return ((FeedLine)getLines().get(0)).getStyle();
    }

    @Override
    protected void buildLines()
    {
        // Line i gets column name i and index i. The total follows at index columnNames.length, so
        // two columns give indices 0 and 1 and a total at 2.
        for (int i = 0; i < columnNames.length; i++)
        {
            FeedLine line = new FeedLine(this, 
                new LabelledLine(columnNames[i], Labels.forIndex(i), i));
            addLine(line);
        }
        final FeedLine total = new FeedLine(this, 
            new LabelledLine(CoreMessages.getString("total.line.label"), Labels.forIndex(columnNames.length), columnNames.length));
        setTotalLine(total);
    }

    @Override
    public Unit getUnit()
    {
        // Times map to microseconds and throughput to bytes. Any other type, including null, maps
        // to a plain unit.
        if (valueType == ProbeValueType.TIMES)
            return Unit.MICROSECONDS;
        if (valueType == ProbeValueType.THROUGHPUT)
            return Unit.BYTES;
        return Unit.PLAIN;
    }

    @Override
    public void writeTo(DataOutput dout) throws IOException
    {
        dout.writeInt(TrackingInfo.getValueTypeIntValue(valueType));
        dout.writeInt(columnNames.length);
        for (String columnName : columnNames)
            dout.writeUTF(columnName);
        super.writeTo(dout);
    }

    @Override
    public boolean readFrom(DataInput din, int version) throws IOException
    {
        valueType = TrackingInfo.getValueTypeFromIntValue(din.readInt());
        int columnCount = din.readInt();
        // The array is sized from the stored count before the names are read, one UTF string per
        // column.
        columnNames = new String[columnCount];
        for (int i = 0; i < columnCount; i++)
            columnNames[i] = din.readUTF();
        return super.readFrom(din, version);
    }
}

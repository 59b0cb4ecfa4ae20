/*
 * Charts a set of named values plus a total, with the unit chosen from the probe value type.
 * writeTo stores the names and value type ahead of the base data, and readFrom restores them in
 * the same order. createEntries builds one series per name, each keyed by a SeriesLabel with a
 * palette color and its index as sort order.
 */
package com.zendeno.core.metrics;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.telemetry.ColorPalette;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ValueSeries extends StatisticsModule
{
  private String[] names;
  private ProbeValueType valueType;

  public StatisticsType getCategory()
  {
    return StatisticsType.CONTROL_OBJECTS;
  }

  public ValueSeries(ChartHost eventHandler)
  {
    super(eventHandler);
  }

  public ValueSeries(ChartHost eventHandler, String key, String[] names, ProbeValueType valueType)
  {
    super(eventHandler, key);
    this.names = names;
    this.valueType = valueType;
    // names must be set before this call, since createEntries loops over them.
    initialize();
  }

  public StatisticKey getLabel()
  {
    return ((Series)getSeriesMap().get(_Integer.valueOf(0))).getStatisticKey();
  }

  protected void createEntries()
  {
    // With names a, b and c, the series get sort orders and palette colors 0, 1 and 2, and the
    // total gets 3.
    for (int i = 0; i < this.names.length; i++)
    {
      addSeries(new Series(this,
                   new SeriesLabel(this.names[i], ColorPalette.getColor(i), _Integer.valueOf(i))));
    }

    // the total series takes the index after the last named series
    setTotalSeries(new Series(this,
                 new SeriesLabel("Total", ColorPalette.getColor(this.names.length), _Integer.valueOf(this.names.length))));
  }

  public Unit getUnit()
  {
    // TIMES maps to microseconds and THROUGHPUT to bytes; any other type, null included, is shown
    // as plain numbers.
    if (this.valueType == ProbeValueType.TIMES) {
      return Unit.MICROSECONDS;
    }
    if (this.valueType == ProbeValueType.THROUGHPUT) {
      return Unit.BYTES;
    }
    return Unit.PLAIN;
  }

  public void writeTo(DataOutput dataOutput) throws IOException
  {
    // The field order here must match readFrom: value type code, name count, each name, then the
    // base data.
    dataOutput.writeInt(TrackingInfo.getValueTypeIntValue(this.valueType));
    dataOutput.writeInt(this.names.length);
    for (String name : this.names) {
      dataOutput.writeUTF(name);
    }
    super.writeTo(dataOutput);
  }

  public boolean readFrom(DataInput dataInput, int version)
    throws IOException
  {
    this.valueType = TrackingInfo.getValueTypeFromIntValue(dataInput.readInt());
    int nameCount = dataInput.readInt();
    this.names = new String[nameCount];
    for (int i = 0; i < nameCount; i++) {
      this.names[i] = dataInput.readUTF();
    }
    return super.readFrom(dataInput, version);
  }

  /**
   * Key, description and toString all return the same name string.
   */
  public static class SeriesLabel
    implements StatisticKey
  {
    private String key;
    private Color color;
    private Integer sortOrder;

    public SeriesLabel(String key, Color color, Integer sortOrder)
    {
      this.key = key;
      this.color = color;
      this.sortOrder = sortOrder;
    }

    public Color getColor()
    {
      return this.color;
    }

    public String getDescription()
    {
      return this.key;
    }

    public String getKey()
    {
      return this.key;
    }

    public Integer getSortOrder()
    {
      return this.sortOrder;
    }

    public String toString()
    {
      return this.key;
    }
  }
}

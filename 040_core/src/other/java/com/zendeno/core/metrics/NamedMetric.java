/*
 * A single chart series named by a string, with the metric itself serving as the series key. The
 * name is written before the base data and read back before the base read runs, so the rebuilt
 * series gets the name.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class NamedMetric extends MetricBase
  implements StatisticKey
{
  private static Color defaultColor = new Color(0, 255, 0);

  private static final Integer DEFAULT_ORDER = _Integer.valueOf(1);
  private String name;

  public NamedMetric(ChartHost eventHandler)
  {
    super(eventHandler, TelemetryType.CLASS_TRACKER);
  }

  public NamedMetric(ChartHost eventHandler, String name)
  {
    super(eventHandler, TelemetryType.CLASS_TRACKER);
    this.name = name;
    // The base constructor already ran createEntries with a null name, which created no series;
    // calling initialize again now builds the one named series.
    initialize();
  }

  public StatisticKey getLabel()
  {
    return this;
  }

  protected void createEntries()
  {
    if (this.name != null) {
      addSeries(new Series(this, this));
    }
  }

  protected void accumulate(TelemetryArrayResponse sample)
  {
  }

  public Color getColor()
  {
    return defaultColor;
  }

  public String getDescription()
  {
    return this.name;
  }

  public String getKey()
  {
    return this.name;
  }

  public Integer getSortOrder()
  {
    return DEFAULT_ORDER;
  }

  public String toString()
  {
    return this.name;
  }

  public boolean readFrom(DataInput dataInput, int version) throws IOException
  {
    if (dataInput == null) {
      return false;
    }

    // The name must be set before the base readFrom runs, because that method calls initialize and
    // so createEntries.
    this.name = dataInput.readUTF();
    return super.readFrom(dataInput, version);
  }

  public void writeTo(DataOutput dataOutput) throws IOException
  {
    dataOutput.writeUTF(this.name);
    super.writeTo(dataOutput);
  }
}

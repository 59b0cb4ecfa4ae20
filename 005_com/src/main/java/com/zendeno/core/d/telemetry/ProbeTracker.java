/*
 * Tracker with one named line per label plus a total line. Its unit follows the probe value type:
 * TIMES in microseconds, THROUGHPUT in bytes, anything else plain. Labels and value type are saved
 * ahead of the inherited tracker data.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.stats.NamedLine;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.profile.LineColors;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeTracker extends TrackerStatistics
{
  private String[] labels;
  private ProbeValueType valueType;

  /**
   * Reflective entry point for TrackerKind.create; labels and valueType stay null until read fills
   * them.
   */
  public ProbeTracker(ModelListener metaProvider)
  {
    super(metaProvider);
  }

  @Override
  public TrackerKind getKind()
  {
    return TrackerKind.CONTROL_OBJECTS;
  }

  public ProbeTracker(ModelListener metaProvider, String name, String[] labels, ProbeValueType valueType)
  {
    super(metaProvider, name);
    this.labels = labels;
    this.valueType = valueType;
    refresh();
  }

  @Override
  public Line defaultKey()
  {
    return getSeriesList().get(0).getDescriptor();
  }

  @Override
  protected void createSeries()
  {
    for (int i = 0; i < labels.length; i++)
    {
      // Line i uses palette color i, and the total takes index labels.length, right after the last
      // label; for example, two labels give 0, 1 and a total at 2. Unlike ProbeTelemetry, the
      // total is always added.
      putEntry(new SessionSeries(this, new NamedLine(labels[i], LineColors.getPaletteColor(i), i)));
    }
    addTotalSeries(new SessionSeries(this, new NamedLine(CoreMessages.getString("total.line.label"),
      LineColors.getPaletteColor(labels.length), labels.length)));
  }

  @Override
  public Unit getUnit()
  {
    if (valueType == ProbeValueType.TIMES)
    {
      return Unit.MICROSECONDS;
    }
    else if (valueType == ProbeValueType.THROUGHPUT)
    {
      return Unit.BYTES;
    }
    else
    {
      return Unit.PLAIN;
    }
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // The stream order is value type, label count, labels, then the name written by
    // TrackerStatistics and the series; read follows the same order.
    out.writeInt(TrackingInfo.getValueTypeIntValue(valueType));

    out.writeInt(labels.length);
    for (String label : labels)
    {
      out.writeUTF(label);
    }

    super.write(out);
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException
  {
    valueType = TrackingInfo.getValueTypeFromIntValue(in.readInt());

    int nLabels = in.readInt();
    labels = new String[nLabels];
    for (int i = 0; i < nLabels; i++)
    {
      labels[i] = in.readUTF();
    }

    return super.read(in, version);
  }
}

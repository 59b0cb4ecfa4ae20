/*
 * Base for trackers: holds a name, reports its kind to TrackerKind, keeps update empty and
 * autoRefresh false, and saves the name ahead of the inherited series data.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.model.ModelListener;
import com.zendeno.core.snapshot.TelemetryData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class TrackerStatistics extends MetricSeries
{
  private String name;

  /**
   * Leaves name null until read assigns it, so toString returns null until then.
   */
  public TrackerStatistics(ModelListener metaProvider)
  {
    super(metaProvider, TelemetryType.PROBE_TRACKER);
  }

  public TrackerStatistics(ModelListener metaProvider, String name)
  {
    super(metaProvider, TelemetryType.PROBE_TRACKER);
    this.name = name;
  }

  public abstract TrackerKind getKind();

  @Override
  protected void update(TelemetryData telemetryData)
  {
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  protected boolean autoRefresh()
  {
    return false;
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException
  {
    // A null stream returns false with nothing read; otherwise the name is read first, mirroring
    // write.
    if (in == null) return false;

    name = in.readUTF();
    return super.read(in, version);
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeUTF(name);
    super.write(out);
  }
}

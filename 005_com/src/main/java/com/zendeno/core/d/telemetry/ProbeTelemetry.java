/*
 * Charts one series per probe descriptor, plus a total line when there is more than one probe and
 * showTotal is set. Unit, base scale and decimal scale all come from the first probe. update is
 * empty and autoRefresh returns false, so series are not fed from TelemetryData here.
 * Serialization stores showTotal and the descriptors ahead of the inherited data, and read calls
 * refresh after loading them.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.stats.NamedLine;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.profile.LineColors;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.snapshot.TelemetryData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeTelemetry extends MetricSeries
{
  /**
   * Builds an empty instance through the private constructor, leaving probes null until read loads
   * them.
   */
  public static ProbeTelemetry readFrom(DataInput in, int version, ModelListener metaProvider) throws IOException
  {
    ProbeTelemetry probeTelemetry = new ProbeTelemetry(metaProvider);
    probeTelemetry.read(in, version);
    return probeTelemetry;
  }

  private List<TelemetryDescriptor> probes;
  private boolean stacked;
  private boolean showTotal;
  private double scale = 1.0;


  public ProbeTelemetry(List<TelemetryDescriptor> probeInfos, boolean showTotal, boolean stacked, ModelListener provider)
  {
    super(provider, TelemetryType.PROBE_TELEMETRY);

    // probes, scale and both flags are assigned before refresh(), so whatever refresh runs sees
    // them.
    probes = probeInfos;
    updateScale();

    this.showTotal = showTotal;
    this.stacked = stacked;
    refresh();
  }

  private void updateScale()
  {
    if (probes != null && !probes.isEmpty())
    {
      // Only the first probe's decimals are used, for example 2 decimals give 100.0.
      scale = Math.pow(10, probes.get(0).getDecimals());
    }
  }

  public List<TelemetryDescriptor> getProbes()
  {
    return probes;
  }

  private ProbeTelemetry(ModelListener provider)
  {
    super(provider, TelemetryType.PROBE_TELEMETRY);
  }

  public boolean isShowTotal()
  {
    return showTotal;
  }

  @Override
  public boolean isStacked()
  {
    return stacked;
  }

  @Override
  protected boolean autoRefresh()
  {
    return false;
  }

  @Override
  public Line defaultKey()
  {
    // Requires at least one series; an empty list throws IndexOutOfBoundsException.
    return getSeriesList().get(0).getDescriptor();
  }

  @Override
  protected void createSeries()
  {
    int nSeries = probes.size();
    for (int i = 0; i < nSeries; i++)
    {
      ProbeSeries probe = new ProbeSeries(probes.get(i), i);
      putEntry(new SessionSeries(this, probe));
    }

    // With three probes, the series take indices and palette colors 0 to 2, and the total takes 3.
    if (nSeries > 1 && showTotal)
    {
      addTotalSeries(new SessionSeries(this, new NamedLine(CoreMessages.getString("total.line.label"),
        LineColors.getPaletteColor(nSeries), nSeries)));
    }
  }

  @Override
  public Unit getUnit()
  {
    return TelemetryGroup.unitFromCode(TelemetryDescriptor.toUnitCode(probes.get(0).getUnit()));
  }

  @Override
  public double getUnitScale()
  {
    return scale;
  }

  @Override
  public double getBaseScale()
  {
    return probes.get(0).getFactor();
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeBoolean(showTotal);
    out.writeInt(probes.size());
    for (TelemetryDescriptor probe : probes)
    {
      probe.write(out);
    }

    super.write(out);
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException
  {
    // Streams older than version 35 carry no showTotal flag, so the field keeps its current value.
    if (version >= 35)
    {
      showTotal = in.readBoolean();
    }

    probes = new ArrayList<TelemetryDescriptor>();
    TelemetryDescriptor.readAll(probes, in, version);
    // Scale is recomputed from the loaded descriptors before refresh, and the inherited data is
    // read last, matching write.
    updateScale();

    refresh();

    return super.read(in, version);
  }
}

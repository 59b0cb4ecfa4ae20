/*
 * Exposes a list of probe telemetry descriptors, one series each, with unit and scale taken from
 * the first descriptor. Series can only be built once the descriptor list exists, so construction
 * skips the base initialize. The public constructor sets the list and then initializes. readProbe
 * uses the private constructor and lets read load the list first.
 */
package com.zendeno.core.statistics2;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeTelemetry extends Metric
{
  private List<TelemetryDescriptor> probes;

  public static ProbeTelemetry readProbe(DataInput in, int version, SnapshotSource host)
    throws IOException
  {
    ProbeTelemetry probeTelemetry = new ProbeTelemetry(host);
    probeTelemetry.read(in, version);
    return probeTelemetry;
  }

  public ProbeTelemetry(List<TelemetryDescriptor> probes, SnapshotSource host)
  {
    super(host, SnapshotSession.PROBE_TELEMETRY);
    this.probes = probes;
    initialize();
  }

  public List<TelemetryDescriptor> getProbes() {
    return this.probes;
  }

  private ProbeTelemetry(SnapshotSource host) {
    super(host, SnapshotSession.PROBE_TELEMETRY);
  }

  @Override
  protected boolean isInitializedOnConstruct() {
    // During base construction probes is still null, and createSeries reads its size.
    return false;
  }

  @Override
  public Series getSeries() {
    // Requires at least one probe; the first entry's key is the default series.
    return ((SeriesEntry)getEntries().get(0)).getSeriesKey();
  }

  @Override
  protected void createSeries() {
    for (int i = 0; i < this.probes.size(); i++) {
      // Each key is built from the descriptor and its index in the list.
      ProbeKey key = new ProbeKey((TelemetryDescriptor)this.probes.get(i), i);
      addEntry(new SeriesEntry(this, key));
    }
  }

  @Override
  public Unit getUnit() {
    return ((TelemetryDescriptor)this.probes.get(0)).getUnit();
  }

  @Override
  public float getScale() {
    return ((TelemetryDescriptor)this.probes.get(0)).getScale();
  }

  @Override
  protected void applyResult(TelemetryResponse response)
  {
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(this.probes.size());
    for (TelemetryDescriptor probe : this.probes) {
      probe.write(out);
    }
    super.write(out);
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException
  {
    // Descriptors come before the inherited data, matching write. They must be loaded before the
    // base read rebuilds the series from them.
    this.probes = new ArrayList();
    int n = in.readInt();
    for (int i = 0; i < n; i++)
      this.probes.add(TelemetryDescriptor.read(in, version));
    initialize();
    return super.read(in, version);
  }
}

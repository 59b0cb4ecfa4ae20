/*
 * A named metric that is its own single series, with the name serving as label, key and display
 * text. createSeries adds that one entry only once a name is set. A tracker built without a name
 * gets it from read, which loads the name before the base read rebuilds the series.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ClassTracker extends Metric implements Series
{
  /**
   * Static, so every tracker instance shares it, as they share the sort index below.
   */
  private static Color color = new Color(65280);
  private static final Integer sortIndex = Integer.valueOf(1);
  private String name;

  public ClassTracker(SnapshotSource host) {
    super(host, SnapshotSession.CLASS_TRACKER);
  }

  /**
   * initialize runs again here because the run inside the base constructor saw a null name and
   * created no entry.
   */
  public ClassTracker(SnapshotSource host, String name) {
    super(host, SnapshotSession.CLASS_TRACKER);
    this.name = name;
    initialize();
  }

  @Override
  public Series getSeries() {
    return this;
  }

  @Override
  protected void createSeries() {
    if (this.name != null)
      addEntry(new SeriesEntry(this, this));
  }

  @Override
  protected void applyResult(TelemetryResponse response)
  {
  }

  @Override
  public Color getColor() {
    return color;
  }

  @Override
  public String getLabel() {
    return this.name;
  }

  @Override
  public String getKey() {
    return this.name;
  }

  @Override
  public Integer getSortIndex() {
    return sortIndex;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException {
    if (in == null)
      return false;
    // Matches write, where the name precedes the inherited data.
    this.name = in.readUTF();
    return super.read(in, version);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(this.name);
    super.write(out);
  }
}

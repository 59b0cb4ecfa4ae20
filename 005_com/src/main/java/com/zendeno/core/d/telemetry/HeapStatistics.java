/*
 * Holds a memory pool as three lines, TOTAL, FREE and USED, reported in bytes with USED as the
 * default, plus an int timestamp that is saved ahead of the series data. TOTAL is registered
 * through addTotalSeries and the other two through putEntry. update does nothing here, so the
 * lines are filled from outside, for example by MemoryStatistics, which subclasses this class and
 * reuses PoolType to key each pool's lines.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.snapshot.TelemetryData;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapStatistics extends MetricSeries
{
  protected enum PoolType implements Line
  {
     TOTAL(CoreMessages.getString("memory.pool.total"), "maximum", new Color(255, 0, 255), 1),
     FREE(CoreMessages.getString("memory.pool.free"), "free", new Color(0, 255, 0), 2),
     USED(CoreMessages.getString("memory.pool.used"), "used", new Color(0, 0, 255), 3);

    private final String label;
    private final String key;
    private final Color color;
    private final Integer order;

    PoolType(String label, String key, Color color, Integer order)
    {
      this.label = label;
      this.key = key;
      this.color = color;
      this.order = order;
    }

    @Override
    public String toString()
    {
      return label;
    }

    @Override
    public Color getColor()
    {
      return color;
    }

    @Override
    public String getLabel()
    {
      return label;
    }

    @Override
    public String getKey()
    {
      return key;
    }

    @Override
    public Integer getIndex()
    {
      return order;
    }
  }

  /**
   * Starts at -1 until setTimestamp or read assigns a value.
   */
  private int timestamp = -1;


  public HeapStatistics(ModelListener provider)
  {
    super(provider, TelemetryType.HEAP_STATISTICS);
  }

  public int getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(int timestamp)
  {
    this.timestamp = timestamp;
  }

  @Override
  public Line defaultKey()
  {
    return PoolType.USED;
  }

  @Override
  protected void createSeries()
  {
    addTotalSeries(new SessionSeries(this, PoolType.TOTAL));
    putEntry(new SessionSeries(this, PoolType.FREE));
    putEntry(new SessionSeries(this, PoolType.USED));
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {    
  }

  @Override
  public Unit getUnit()
  {
    return Unit.BYTES;
  }

  @Override
  public double getBaseScale()
  {
    return 1000;
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException
  {
    // A null stream returns false before anything is read, leaving the timestamp and the series
    // unchanged.
    if (in == null) return false;

    timestamp = in.readInt();

    return super.read(in, version);
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // The timestamp goes first and read takes it first, so the two methods must keep the same
    // order.
    out.writeInt(timestamp);
    super.write(out);
  }
}

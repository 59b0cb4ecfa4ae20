/*
 * Records created throughput as a single line, CREATED, which is also the default. Each update
 * appends the throughput base array together with the THROUGHPUT category samples. Values are
 * reported in bytes with a base scale of 1000, the same pair HeapStatistics uses.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.snapshot.TelemetryData;

import java.awt.Color;

public class ThroughputStatistics extends MetricSeries
{
  /**
   * Single-constant Line supplying the localized label, which toString also returns, plus a fixed
   * key, color and display order.
   */
  private static enum ThroughputLine implements Line
  {
    CREATED(CoreMessages.getString("jfr.throughput.created"), "created", new Color(0, 0, 255), 1);

    private final String label;
    private final String key;
    private final Color color;
    private final Integer order;

    ThroughputLine(String label, String key, Color color, Integer order)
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


  public ThroughputStatistics(ModelListener provider)
  {
    super(provider, TelemetryType.RECORDED_THROUGHPUT);
  }

  @Override
  public Line defaultKey()
  {
    return ThroughputLine.CREATED;
  }

  @Override
  protected void createSeries()
  {
    putEntry(new SessionSeries(this, ThroughputLine.CREATED));
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {
    // Samples and values are both taken from the same TelemetryData, so each update appends one
    // batch.
    int[] samples = telemetryData.getSamples(TelemetryData.Category.THROUGHPUT);
    int[] throughputs = telemetryData.getThroughputBase();

    getEntry(ThroughputLine.CREATED).add(throughputs, samples);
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
}

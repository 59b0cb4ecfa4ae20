/*
 * Records the thread count as a single line, TOTAL, which is also the default. Each update appends
 * the thread counts together with the THREADS category samples. The class overrides isCumulative
 * to return false.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ColorSource;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.snapshot.TelemetryData;

import java.awt.Color;

public class ThreadStatistics extends MetricSeries
{
  /**
   * The color comes from ColorSource.RUNNABLE_COLOR rather than a fixed RGB value, while label,
   * key and order are fixed on the constant.
   */
  private static enum ThreadLine implements Line
  {
    TOTAL(CoreMessages.getString("jfr.thread.statistics.total"), "total", ColorSource.RUNNABLE_COLOR, 1);

    private final String label;
    private final String key;
    private final Color color;
    private final Integer order;

    ThreadLine(String label, String key, Color color, Integer order)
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


  public ThreadStatistics(ModelListener provider)
  {
    super(provider, TelemetryType.THREAD_STATISTICS);
  }

  @Override
  public Line defaultKey()
  {
    return ThreadLine.TOTAL;
  }

  @Override
  public boolean isCumulative()
  {
    return false;
  }

  @Override
  protected void createSeries()
  {
    putEntry(new SessionSeries(this, ThreadLine.TOTAL));
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {
    int[] samples = telemetryData.getSamples(TelemetryData.Category.THREADS);
    int[] nThreads = telemetryData.getThreadCounts();

    getEntry(ThreadLine.TOTAL).add(nThreads, samples);
  }
}

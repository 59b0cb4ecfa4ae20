/*
 * Records object counts as three lines, TOTAL, NON_ARRAYS and ARRAYS, with TOTAL registered
 * through addTotalSeries and used as the default. Each update reads two int arrays along with the
 * OTHER category samples. It adds those arrays as the NON_ARRAYS and ARRAYS lines, and adds their
 * element-wise sum as TOTAL.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.snapshot.TelemetryData;

import java.awt.Color;

public class ObjectStatistics extends MetricSeries
{
  /**
   * Each constant carries a localized label, which toString also returns, plus a stable key, a
   * color and a display order from 1 to 3.
   */
  private static enum ObjectLine implements Line
  {
    TOTAL(CoreMessages.getString("object.statistics.total"), "total", new Color(255, 0, 0), 1),
    NON_ARRAYS(CoreMessages.getString("object.statistics.non.arrays"), "nonarrays", new Color(0, 255, 0), 2),
    ARRAYS(CoreMessages.getString("object.statistics.arrays"), "arrays", new Color(0, 0, 255), 3);

    private final String label;
    private final String key;
    private final Color color;
    private final Integer order;

    ObjectLine(String label, String key, Color color, Integer order)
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


  public ObjectStatistics(ModelListener provider)
  {
    super(provider, TelemetryType.OBJECT_STATISTICS);
  }

  @Override
  public Line defaultKey()
  {
    return ObjectLine.TOTAL;
  }

  @Override
  protected void createSeries()
  {
    addTotalSeries(new SessionSeries(this, ObjectLine.TOTAL));
    putEntry(new SessionSeries(this, ObjectLine.NON_ARRAYS));
    putEntry(new SessionSeries(this, ObjectLine.ARRAYS));
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {
    int[] samples = telemetryData.getSamples(TelemetryData.Category.OTHER);
    int[] nonArrays = telemetryData.getThreadsLive();
    int[] arrays = telemetryData.getThreadsPeak();

    // Cloning leaves nonArrays intact for its own line; for example, [3, 5] and [1, 2] give [4,
    // 7]. arrays must be at least as long as nonArrays.
    int[] total = nonArrays.clone();
    for (int i = 0; i < total.length; i++)
    {
      total[i] += arrays[i];
    }


    getEntry(ObjectLine.TOTAL).add(total, samples);
    getEntry(ObjectLine.NON_ARRAYS).add(nonArrays, samples);
    getEntry(ObjectLine.ARRAYS).add(arrays, samples);
  }
}

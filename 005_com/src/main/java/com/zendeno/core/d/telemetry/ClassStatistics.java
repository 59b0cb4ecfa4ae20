/*
 * Records the number of loaded classes as a single time series. Each telemetry update appends the
 * classes-loaded counts, together with the sample array of the CLASSES category, to the
 * TOTAL_CLASSES line, which is also the default line. The enum supplies that line's localized
 * label, key, color and display order.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.snapshot.TelemetryData;

import java.awt.Color;

public class ClassStatistics extends MetricSeries
{
  /**
   * Single-constant Line whose toString returns the localized label, so the line shows as its
   * label wherever it is printed as text.
   */
  private static enum ClassLine implements Line
  {
    TOTAL_CLASSES(CoreMessages.getString("jfr.class.statistics.total.classes"),
      "total", new Color(0, 0, 255), 1);

    private final String label;
    private final String key;
    private final Color color;
    private final Integer order;

    ClassLine(String label, String key, Color color, Integer order)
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


  public ClassStatistics(ModelListener provider)
  {
    super(provider, TelemetryType.CLASS_STATISTICS);
  }

  @Override
  public Line defaultKey()
  {
    return ClassLine.TOTAL_CLASSES;
  }

  @Override
  protected void createSeries()
  {
    putEntry(new SessionSeries(this, ClassLine.TOTAL_CLASSES));
  }

  @Override
  protected void update(TelemetryData telemetryData)
  {
    int[] samples = telemetryData.getSamples(TelemetryData.Category.CLASSES);
    int[] classesLoaded = telemetryData.getClassesLoaded();

    getEntry(ClassLine.TOTAL_CLASSES).add(classesLoaded, samples);
  }
}

/*
 * Line for one probe in a chart: the label and key are both the probe's name, and the color comes
 * from the palette slot matching the index.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.core.profile.LineColors;

import java.awt.Color;

public class ProbeSeries implements Line
{
  private TelemetryDescriptor probe;
  private int index;
  private Color color;

  public ProbeSeries(TelemetryDescriptor probe2, int i)
  {
    probe = probe2;
    index = i;
    color = LineColors.getPaletteColor(i);
  }

  @Override
  public Color getColor()
  {
    return color;
  }

  @Override
  public String getLabel()
  {
    return probe.getName();
  }

  @Override
  public String getKey()
  {
    return probe.getName();
  }

  @Override
  public Integer getIndex()
  {
    return index;
  }

  @Override
  public String toString()
  {
    return getLabel();
  }

  /**
   * Two instances match only when both index and probe are equal, so the same probe at another
   * position counts as a different line. hashCode combines the same two fields, as 31 times the
   * probe hash plus the index.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ProbeSeries that = (ProbeSeries) o;

    if (index != that.index) return false;
    if (!probe.equals(that.probe)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result;
    result = probe.hashCode();
    result = 31*result + index;
    return result;
  }
}

/*
 * Tracker that draws one line of counts and acts as its own Line. defaultKey returns the tracker
 * itself, and createSeries registers one series with the tracker as both owner and line. The
 * line's label, key, color and index therefore all come from the getters below.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.awt.Color;

public class CountTracker extends TrackerStatistics implements Line
{
  private static Color color = new Color(0, 255, 0);
  private static final Integer order = 0;

  /**
   * TrackerKind.create reaches this constructor through reflection; unlike the named constructor,
   * it does not call refresh.
   */
  public CountTracker(ModelListener metaProvider)
  {
    super(metaProvider);
  }

  public CountTracker(ModelListener metaProvider, String name)
  {
    super(metaProvider, name);
    refresh();
  }

  @Override
  public TrackerKind getKind()
  {
    return TrackerKind.COUNT;
  }

  @Override
  public Line defaultKey()
  {
    return this;
  }

  @Override
  protected void createSeries()
  {
    putEntry(new SessionSeries(this, this));
  }

  @Override
  public Color getColor()
  {
    return color;
  }

  @Override
  public String getLabel()
  {
    return CoreMessages.getString("count.line.label");
  }

  @Override
  public String getKey()
  {
    return "count";
  }

  @Override
  public Integer getIndex()
  {
    return order;
  }
}

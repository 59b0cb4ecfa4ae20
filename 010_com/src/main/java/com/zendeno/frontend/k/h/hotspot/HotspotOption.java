/*
 * Drop-down entry that pairs a display label and a statistics unit with an accessor that extracts
 * a long from an event.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.core.probes.LongAccessor;
import com.zendeno.frontend.statistics.view.StatisticsUnit;

public class HotspotOption
{
  private String label;
  private StatisticsUnit type;
  private LongAccessor accessor;

  public static LongAccessor accessorOf( HotspotOption selected )
  {
    if( null != selected )
      return selected.accessor;
    // without a selection every event counts once
    return event -> 1L;
  }

  public HotspotOption( String label, StatisticsUnit type, LongAccessor accessor )
  {
    this.label = label;
    this.type = type;
    this.accessor = accessor;
  }

  public StatisticsUnit getType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    // Returns the label, so a combo box using the default renderer displays it.
    return label;
  }
}

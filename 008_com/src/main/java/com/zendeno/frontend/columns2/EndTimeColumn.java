/*
 * Time column titled "End Time" whose cell is the frame's end time in milliseconds, returned as an
 * Integer and drawn by the millisecond formatter set up in TimeColumn.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.MainWindow;

/**
 * End time column.
 */
public class EndTimeColumn extends TimeColumn {

  /* ----------------------------------------------------------------------- */

  public EndTimeColumn(MainWindow frontend) {
    super("End Time", frontend);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Integer getValue(TimedFrame timedFrame) {
    return timedFrame.getEndTimeMillis();
  }

  /* ----------------------------------------------------------------------- */
}

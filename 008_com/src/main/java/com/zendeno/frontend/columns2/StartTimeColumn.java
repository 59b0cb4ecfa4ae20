package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.MainWindow;

/**
 * Start time column.
 */
public class StartTimeColumn extends TimeColumn {

  /* ----------------------------------------------------------------------- */

  public StartTimeColumn(MainWindow frontend) {
    super("Start Time", frontend);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Integer getValue(TimedFrame timedFrame) {
    // The start time is taken from the frame in milliseconds; rendering is left to the shared time
    // column.
    return timedFrame.getStartTimeMillis();
  }

  /* ----------------------------------------------------------------------- */
}

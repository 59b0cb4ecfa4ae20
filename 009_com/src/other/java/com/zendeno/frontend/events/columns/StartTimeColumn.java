/*
 * Time column showing each event record's start time through the millisecond time renderer set up
 * by TimeColumn.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;

public class StartTimeColumn extends TimeColumn {

  public StartTimeColumn(MainFrame mainFrame) {
    super(Messages.getString("start.time.column"), mainFrame);
  }

  @Override
  public Integer getValue(EventRecord row) {
    return row.getStartTime();
  }
}

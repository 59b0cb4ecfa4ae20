/*
 * Time column showing each event record's end time through the millisecond time renderer set up by
 * TimeColumn.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;

public class EndTimeColumn extends TimeColumn {

  public EndTimeColumn(MainFrame mainFrame) {
    super(Messages.getString("end.time.column"), mainFrame);
  }

  @Override
  public Integer getValue(EventRecord row) {
    return row.getEndTime();
  }
}

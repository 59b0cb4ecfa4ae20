/*
 * Column showing each record's time as a Long, drawn by a renderer built from the frame with three
 * true flags and millisecond precision. It stores the frame and then calls init() itself, with
 * shouldInit returning false.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

public class TimeColumn extends LockingColumn
{
  private FrontendFrame session;

  public TimeColumn(FrontendFrame session)
  {
    super("Time");
    this.session = session;
    init();
  }

  @Override
  protected boolean shouldInit()
  {
    return false;
  }

  public Long time(MonitorRecord monitorEntry)
  {
    return monitorEntry.getTime();
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer()
  {
    // The renderer is built from session, so the frame must already be stored when this is called.
    return new TimeValueRenderer(session, true, true, true, TimePrecision.MILLISECONDS);
  }

  @Override
  protected int getDefaultWidth()
  {
    return 150;
  }

  @Override
  protected int getMaxRows()
  {
    return 3;
  }

  @Override
  public Object getCellValue(Object o)
  {
    return time((MonitorRecord)o);
  }
}

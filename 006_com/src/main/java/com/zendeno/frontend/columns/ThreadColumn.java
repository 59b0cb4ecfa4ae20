/*
 * Column that shows the name of the thread an event ran in, described from the frame's current
 * session view and wrapping over up to three rows.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.monitor.MonitorTexts;

public class ThreadColumn extends BaseColumn {

  private FrontendFrame context;

  public ThreadColumn(FrontendFrame context) {
    super("Thread");
    this.context = context;
  }

  public String getThreadName(BaseProbeEvent evt) {
    // The thread text is rebuilt from the session view on every call rather than stored in the
    // column.
    return MonitorTexts.describeThread(context.getSessionView(), evt.getThreadId(), true);
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.STRING;
  }

  @Override
  public int getDefaultWidth() {
    return 200;
  }

  @Override
  protected int getMaxRows() {
    return 3;
  }

  @Override
  protected boolean isWrapping() {
    return true;
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    return "thread";
  }

  @Override
  public Object getCellValue(Object item) {
    return getThreadName((BaseProbeEvent)item);
  }

  
}

/*
 * Table model for monitor records that builds the locking columns, with an owning-thread column
 * only when the flag is set, and decides which rows are shown. accepts casts each row to
 * MonitorRecord and runs matchesFilter. That method reads the contention mode and the duration
 * threshold from the session's row filter panel, then defers to the base filter.
 */
package com.zendeno.frontend.lockhistory;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.model.MonitorState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.TableModelBase;
import com.zendeno.frontend.lockhistory.columns.DurationColumn;
import com.zendeno.frontend.lockhistory.columns.MonitorClassColumn;
import com.zendeno.frontend.lockhistory.columns.MonitorIdColumn;
import com.zendeno.frontend.lockhistory.columns.OwningThreadColumn;
import com.zendeno.frontend.lockhistory.columns.TimeColumn;
import com.zendeno.frontend.lockhistory.columns.TypeColumn;
import com.zendeno.frontend.lockhistory.columns.WaitingThreadColumn;

import java.util.List;

public class LockingHistoryTableModel extends TableModelBase
{
  private boolean showOwningThread;
  private AbstractMonitorView session;

  public LockingHistoryTableModel(AbstractMonitorView session, boolean showOwningThread)
  {
    super(session);
    this.session = session;
    this.showOwningThread = showOwningThread;
    // initColumns runs only after both fields are assigned, because populateColumns reads session
    // and showOwningThread.
    initColumns();
  }

  protected boolean allowsSorting()
  {
    return false;
  }

  @Override
  protected void populateColumns(List list)
  {
    super.populateColumns(list);

    FrontendFrame frame = (FrontendFrame)session.getSession();

    list.add(new TimeColumn(frame).setSearchable(true).setExportable(true));
    list.add(new DurationColumn());
    list.add(new TypeColumn());
    list.add(addColumn(new MonitorIdColumn()));
    list.add(addColumn(new MonitorClassColumn(frame)));
    list.add(addColumn(new WaitingThreadColumn(frame)));

    if (showOwningThread) {
      list.add(addColumn(new OwningThreadColumn(frame)));
    }
  }

  public void setShowOwningThread(boolean showOwningThread)
  {
    // The old and new values are compared before assigning, so bindTable runs only on a real
    // change and setting the same value again does nothing more.
    boolean needUpdate = this.showOwningThread != showOwningThread;
    this.showOwningThread = showOwningThread;
    if (needUpdate) {
      getTableView().bindTable();
    }
  }

  protected boolean matchesFilter(MonitorRecord monitorEntry)
  {
    MonitorThresholdPanel panel = (MonitorThresholdPanel)session.getRowFilter();
    MonitorState type = monitorEntry.getState();
    ContentionMode mode = (ContentionMode)panel.getSelectedType();
    // ALL keeps every state. WAITING keeps only WAITING records and BLOCKING keeps only BLOCKED
    // ones, so a BLOCKED record is dropped under WAITING. A mode other than these three passes
    // this check.
    if ((mode != ContentionMode.ALL) && (((mode == ContentionMode.WAITING) && (type != MonitorState.WAITING)) || ((mode == ContentionMode.BLOCKING) && (type != MonitorState.BLOCKED))))
    {
      return false;
    }

    int threshold = panel.createColumnModel();
    // A threshold of 0 turns this check off. Otherwise the duration is integer-divided by 1000
    // first, so with a threshold of 3 a duration of 2999 gives 2 and is dropped, while 3000 gives
    // 3 and is kept.
    if ((threshold != 0) && (monitorEntry.getDuration() / 1000 < threshold)) {
      return false;
    }

    return super.accepts(monitorEntry);
  }

  protected MonitorRecord toEvent(Object o)
  {
    return (MonitorRecord)o;
  }

  @Override
  protected boolean accepts(Object o)
  {
    return matchesFilter((MonitorRecord)o);
  }

  @Override
  protected Object unwrapValue(Object o)
  {
    // The row object is returned as a MonitorRecord through toEvent, so a row of any other type
    // fails the cast here.
    return toEvent(o);
  }
}

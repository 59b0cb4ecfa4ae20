/*
 * Table view for the locking history whose context menu puts the session's contention filter
 * action and a separator, both at high priority, ahead of the entries the base view adds.
 */
package com.zendeno.frontend.lockhistory;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

public class LockingHistoryPane extends BaseTableView
{
  public LockingHistoryPane(AbstractMonitorView session)
  {
    super(session);
    initialize();
  }

  @Override
  protected void populate(MenuBuilder menuBuilder)
  {
    menuBuilder.addAction(((AbstractMonitorView)checkInitialized()).getContentionFilter(), MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    super.populate(menuBuilder);
  }
}

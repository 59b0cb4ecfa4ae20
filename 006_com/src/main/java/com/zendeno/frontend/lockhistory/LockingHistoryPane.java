package com.zendeno.frontend.lockhistory;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

public class LockingHistoryPane extends BaseTableView
{
  public LockingHistoryPane(AbstractMonitorView session)
  {
    super(session);
    init();
  }

  @Override
  protected void configure(MenuBuilder menuBuilder)
  {
    // The graph action sits at the top of the popup menu, followed by a separator, before the
    // items the base class adds.
    menuBuilder.addAction(((AbstractMonitorView)getView()).getShowInGraphAction(), MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    super.configure(menuBuilder);
  }
}

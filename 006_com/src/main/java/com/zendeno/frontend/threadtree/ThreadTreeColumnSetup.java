package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ColumnSetup;

/**
 * Popup menu setup that puts the view's time tree action ahead of the inherited column items.
 */
public class ThreadTreeColumnSetup extends ColumnSetup
{
  public ThreadTreeColumnSetup(ThreadTreeStateFactory view)
  {
    super(view);
  }


  @Override
  protected void configureColumns(MenuBuilder menuBuilder)
  {
    ThreadTimeView threadTimeView = (ThreadTimeView) getOwner().getView();
    menuBuilder.addAction(threadTimeView.getTimeTreeRenderer(), MenuBuilder.PRIORITY_HIGH);
    // The separator sits one step after the high-priority slot, so it divides the time tree item
    // from everything added afterwards.
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH.intValue() + 1);

    super.configureColumns(menuBuilder);
  }
}

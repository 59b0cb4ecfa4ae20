package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.BaseMenu;

/**
 * Context menu for a monitor graph: view helper, graph action, then the frame action, separated.
 */
public class ViewActions
  extends BaseMenu
{
  protected MonitorGraph view;
  
  public ViewActions(MonitorGraph graph) {
    view = graph;
    // build runs populate, so view must be assigned first.
    build();
  }
  
  @Override
  protected void populate(MenuBuilder builder) {
    builder.addItem(view.getHost().getViewHelper(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(view.getGraphAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(view.getHost().getMainFrame().getFrameAction(), MenuBuilder.PRIORITY_NORMAL);
  }
}

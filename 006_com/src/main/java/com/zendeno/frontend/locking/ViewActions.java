/*
 * Builds a graph's popup menu from its host view: the view helper, the export action and the
 * session's help action, separated at normal priority.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.BaseMenu;

public class ViewActions
  extends BaseMenu
{
  protected MonitorGraph view;
  
  public ViewActions(MonitorGraph graph) {
    view = graph;
    initialize();
  }
  
  @Override
  protected void populate(MenuBuilder builder) {
    builder.addAction(view.getHost().getViewHelper(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(view.getExportAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(view.getHost().getSession().getHelpAction(), MenuBuilder.PRIORITY_NORMAL);
  }
}

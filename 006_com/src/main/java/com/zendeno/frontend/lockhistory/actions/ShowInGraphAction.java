/*
 * Toolbar action that, when triggered, asks the given locking history view to open the selected
 * monitor. Its name, tooltip, toolbar text and both icons are set once in the constructor. It
 * starts disabled, so it has no effect until setEnabled(true) is called on it.
 */
package com.zendeno.frontend.lockhistory.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.lockhistory.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowInGraphAction extends ToolbarAction
{
  /**
   * The icons are loaded once for the class and shared by every instance.
   */
  private static final Icon smallIcon = FrontendUtil.loadImage("create_graph_selected_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("create_graph_selected_24.png");
  private MonitorHistoryView lockingHistory;

  public ShowInGraphAction(MonitorHistoryView lockingHistory)
  {
    this.lockingHistory = lockingHistory;
    putValue("Name", "Show Selection In Locking History Graph");
    putValue("ShortDescription", "Show the currently selected entry in the locking history graph");
    putValue("SmallIcon", smallIcon);
    putValue("largeIcon", largeIcon);
    putValue("toolbarText", new String[] { "Show In", "Graph" });
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    lockingHistory.openSelectedMonitor();
  }
}

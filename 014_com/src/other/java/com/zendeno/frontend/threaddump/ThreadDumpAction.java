/*
 * History graph action that brings the history panel's view to front in the session's main panel;
 * update does nothing, so the action keeps its enabled state.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.locking.HistoryGraphAction;
import com.zendeno.frontend.locking.LockingHistoryGraphView;
import com.zendeno.frontend.widgets.AutoUpdatable;

public class ThreadDumpAction extends HistoryGraphAction {

  public ThreadDumpAction(LockingHistoryGraphView locksTreeView, ThreadHistoryPanel threadHistoryPanel) {
    super(locksTreeView, threadHistoryPanel);
  }

  @Override
  public void update() { }

  @Override
  protected void performAction() {
    final AutoUpdatable component = getHistoryPanel().getView();
    SessionFrame sessionFrame = (SessionFrame)component.getSessionFrame();
    sessionFrame.getMainPanel().showView(component);
  }

}

/*
 * Action that starts a session in the frame, but only after the frame's IDE integration check
 * passes for a launch; its name, icon and tooltip are set once in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class StartSessionAction extends ToolbarAction {
  private Frontend frame;

  public StartSessionAction(Frontend frame) {
    this.frame = frame;

    setActionName(FrontendMessages.getString("start.session.action"));
    putValue(SMALL_ICON, Dialogs.START_SESSION_ICON);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("open.session.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // A false result from the check ends the action here, so startSession is not called.
    if (!frame.checkIdeIntegration(FrontendMessages.getString("ide.integration.launch.message")))
      return;

    frame.startSession();
  }
}

/*
 * Action that forwards its trigger to the frame's saveTemporarySession, with a localized name and
 * tooltip text set once in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class SaveTemporarySessionAction extends ToolbarAction {
  private Frontend frame;

  public SaveTemporarySessionAction(Frontend frame) {
    this.frame = frame;

    setActionName(FrontendMessages.getString("save.temporary.session.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("save.temporary.session.description"));
    // Turned off at construction and never turned back on within this class.
    setButtonVisible(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.saveTemporarySession();
  }

}

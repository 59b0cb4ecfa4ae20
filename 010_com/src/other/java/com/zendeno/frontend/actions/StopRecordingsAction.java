/*
 * Toolbar action that forwards its click to the frame's recording controller to stop recordings.
 * It starts disabled and sets its name, toolbar text, icon and tooltip once in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class StopRecordingsAction extends ToolbarAction {
  /**
   * Loaded once and shared by all instances.
   */
  private static final ActionIcon icon = Dialogs.loadIcon("stop_recordings.svg");
  private Frontend frame;

  public StopRecordingsAction(Frontend frame) {
    this.frame = frame;

    setActionName(FrontendMessages.getString("stop.recordings.action"));
    setToolbarText(FrontendMessages.getString("stop.recordings.toolbar"));
    icon.applyTo(this);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("stop.recordings.description"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.getRecordingController().stopRecordings();
  }
}

package com.zendeno.frontend.monitor;

import com.zendeno.frontend.FrontendFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Delegates to the frame's "View Settings" action (whose dialog has the recording thresholds page) so the panel's button and the frame action
 * behave the same.
 */
class ThresholdToggleAction extends AbstractAction {
  final RecordingThresholdsPanel panel;
  final FrontendFrame frontend;

  ThresholdToggleAction(RecordingThresholdsPanel panel, FrontendFrame frontend) {
    this.panel = panel;
    this.frontend = frontend;
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    frontend.getViewMenuAction().actionPerformed(actionEvent);
  }
}

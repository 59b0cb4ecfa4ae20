/*
 * Action listener for the cell renderer's rename button that asks the list panel to rename its
 * selected profile.
 */
package com.zendeno.frontend.recordingprofile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RenameActionListener implements ActionListener {
  final RecordingProfileListPanel panel;
  final RecordingProfileCellRenderer renderer;

  RenameActionListener(RecordingProfileCellRenderer renderer, RecordingProfileListPanel panel) {
    this.renderer = renderer;
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    panel.renameProfile();
  }
}

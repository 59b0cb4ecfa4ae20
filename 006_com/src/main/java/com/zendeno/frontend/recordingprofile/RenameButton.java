/*
 * Icon button used as the rename control inside each recording profile table cell, holding a
 * reference to the renderer that created it.
 */
package com.zendeno.frontend.recordingprofile;

import com.jidesoft.swing.JideButton;

import javax.swing.Icon;

class RenameButton extends JideButton {
  final RecordingProfileCellRenderer owner;

  RenameButton(RecordingProfileCellRenderer owner, Icon image) {
    super(image);
    this.owner = owner;
  }

  @Override
  public void requestFocus() {
    Thread.dumpStack();
    super.requestFocus();
  }
}

/*
 * Action listener that makes a feature checkbox click commit the profile, recompute the overhead
 * bar and redraw the row through refreshRow.
 */
package com.zendeno.frontend.recordingprofile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditorApplyListener implements ActionListener {
  final RecordingProfileEditor editor;

  EditorApplyListener(RecordingProfileEditor editor) {
    this.editor = editor;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    editor.refreshRow();
  }
}

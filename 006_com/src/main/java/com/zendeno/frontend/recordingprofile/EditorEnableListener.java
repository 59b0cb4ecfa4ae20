/*
 * Action listener on the CPU checkbox that enables or disables the method statistics and call
 * tracer checkboxes to match it.
 */
package com.zendeno.frontend.recordingprofile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditorEnableListener implements ActionListener {
  final RecordingProfileEditor editor;

  EditorEnableListener(RecordingProfileEditor editor) {
    this.editor = editor;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    editor.updateDependentCheckBoxes();
  }
}

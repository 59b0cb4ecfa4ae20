/*
 * Action listener on the CPU and allocation checkboxes that shows the editor's warning when both
 * end up selected.
 */
package com.zendeno.frontend.recordingprofile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditorWarningListener implements ActionListener {
  final RecordingProfileEditor editor;

  EditorWarningListener(RecordingProfileEditor editor) {
    this.editor = editor;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    editor.warnIfCpuAndAllocation();
  }
}

/*
 * Action listener that makes a memory editor re-evaluate whether its retained-size checkbox is
 * enabled each time an action event arrives.
 */
package com.zendeno.frontend.probe.tracking;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OverheadToggleListener implements ActionListener {

  final MemoryEditor editor;

  OverheadToggleListener(MemoryEditor editor) {
    this.editor = editor;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    editor.updateRetainedState();
  }
}

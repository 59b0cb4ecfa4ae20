/*
 * Handles the closing of a probe selector's drop-down by refreshing that selector's summary label
 * and then committing and redrawing the editor row. Opening and cancelling the popup do nothing,
 * so a probe change reaches the profile only when the popup closes.
 */
package com.zendeno.frontend.recordingprofile;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupCloseListener implements PopupMenuListener {
  final RecordingProfileEditor editor;
  final ProbeSelector selector;

  PopupCloseListener(ProbeSelector selector, RecordingProfileEditor editor) {
    this.selector = selector;
    this.editor = editor;
  }

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    selector.updateSummary();
    editor.refreshRow();
  }

  @Override
  public void popupMenuCanceled(PopupMenuEvent e) {
  }
}

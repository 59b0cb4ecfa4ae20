/*
 * Sends a cell editor's stop notification to commitEdit, which stores the value, and its cancel
 * notification to cancelEdit, which discards it.
 */
package app.layout3;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

final class EditorStopListener implements CellEditorListener {

  private final CellEditorController editor;


  EditorStopListener(CellEditorController editor) {
    this.editor = editor;
  }


  public void editingStopped(ChangeEvent e) {
    editor.commitEdit();
  }


  public void editingCanceled(ChangeEvent e) {
    editor.cancelEdit();
  }
}

/*
 * Queued with invokeLater on each edit start; later, on the event thread, it moves focus into the
 * editor's text field.
 */
package com.welneria.framework.gui.editor;

class FocusEditorTask implements Runnable {

  final ButtonTextCellEditor editor;

  FocusEditorTask(ButtonTextCellEditor editor) {
      this.editor = editor;
  }

  public void run()
    {
      editor.requestTextFieldFocus();
    }

}

/*
 * Focus listener on the editor's wrapping panel; whenever the panel itself gains focus, it passes
 * focus on to the text field inside.
 */
package com.welneria.framework.gui.editor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class TextFieldFocusAdapter extends FocusAdapter {

  final ButtonTextCellEditor editor;

  TextFieldFocusAdapter(ButtonTextCellEditor editor) {
      this.editor = editor;
  }

  public void focusGained(FocusEvent e)
      {
        editor.requestTextFieldFocus();
      }

}

/*
 * What a page needs from its dialog: selection, dialog access and a modified flag.
 */
package com.welneria.framework.gui;

public interface PageHost {
  void selectPage(EditorComponent editorComponent);

  BaseDialog getDialog();

  void setModified(boolean value);
}

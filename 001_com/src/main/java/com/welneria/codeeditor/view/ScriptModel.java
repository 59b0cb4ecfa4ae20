/*
 * Contract through which the actions and the hosting dialog drive an editing component. It covers
 * caret and selection access, text, undo and redo, clipboard, help, the shared EditorActions set
 * returned by getMenus, and the Swing component returned by asComponent. ScriptPane implements it
 * on top of SourceEditor.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.config.EditorSettingsSource;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import javax.swing.JComponent;

public interface ScriptModel {
  boolean hasSelection2();

  int getSelectionEnd();

  int getCaretPosition();

  String getSelectedText();

  void setSelectedText(String text);

  void setCaretPosition(int offset);

  void requestFocus();

  ShortcutSchemaManager getShortcutSchemaManager2();

  void undo();

  void redo();

  void clipboardCopy();

  void clipboardCut();

  void clipboardPaste();

  String getText();

  void setText(String text);

  void showHelp();

  EditorSettingsSource getEditorContext();

  EditorActions getMenus();

  void onShow();

  void updateUndoState();

  /**
   * Called by the undo manager after each edit it records.
   */
  void editAdded();

  /**
   * ScriptPane enables undo and disables redo here without consulting the undo manager.
   */
  void resetUndoState();

  void focusEditor();

  JComponent asComponent();
}

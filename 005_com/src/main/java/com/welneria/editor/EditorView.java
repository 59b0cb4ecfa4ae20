/*
 * Describes the editor that AbstractTextEditorDialog hosts and the edit actions drive: text and
 * caret access, selection, clipboard and undo commands, focus, and access to its shortcut manager,
 * document model and menu builder. BaseTextEditor implements it.
 */
package com.welneria.editor;

import com.welneria.manifest.config.DocumentModel;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import javax.swing.JComponent;

public interface EditorView
{
	public boolean hasSelection2();

	public int getSelectionEnd();

	public int getCaretPosition();

	public String getSelectedText();

	public void setSelectedText(String text);

	public void setCaretPosition(int pos);
	
	public void requestFocus();

	public ShortcutSchemaManager getShortcutManager();

	public void undo();

	public void redo();

	public void clipboardCopy();

	public void clipboardCut();

	public void clipboardPaste();
	
	public String getText();

	public void setText(String text);
	
	public void registerEditor();
	
	public DocumentModel getEditorContext();
	
	public EditorMenuBuilder getMenuBuilder();
	
	public void onClose();
	
	public void updateUndoRedo();
	
	public void focusEditor();
	
	/**
	 * Lets callers get the Swing component without a cast; BaseTextEditor returns itself.
	 */
	public JComponent asComponent();
}

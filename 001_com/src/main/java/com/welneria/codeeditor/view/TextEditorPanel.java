/*
 * Implements ScriptModel with a word-wrapping text area in a scroll pane. It keeps a settings
 * source, a help key taken from the title, and an EditorActions built by createActions. Edits are
 * recorded by an EditorUndoManager that is given this panel. The undo and redo actions follow the
 * text area's undo manager whenever editAdded or updateUndoState runs. A document filter drops a
 * lone newline, and copy and cut act on the whole text when nothing is selected.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.action.EditorUndoManager;
import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.text.TextUndoManager;
import com.welneria.framework.gui.text.UndoableTextArea;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DocumentFilter;

public class TextEditorPanel extends JPanel implements ScriptModel {
	private EditorSettingsSource config;
	private String settingKey;
	private UndoableTextArea textArea;

	private EditorActions actions;

	public TextEditorPanel(EditorSettingsSource config, String title) {
		this.config = config;
		this.settingKey = title;

		// Must run before updateUndoState below, which reads the undo and redo actions from this
		// object.
		actions = createActions();

		// The manager receives this panel before textArea is assigned; the null check in
		// updateUndoState covers any call arriving in that window.
		EditorUndoManager undoManager = new EditorUndoManager(this);
		textArea = new UndoableTextArea(undoManager);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		
		// Single-line content: a lone newline is dropped
		((AbstractDocument)textArea.getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
				// Only a string that is exactly one newline is rejected; pasted text such as a\nb
				// passes through with its newline intact.
				if(string.equals("\n")) {
					return;
				}
				super.insertString(fb, offset, string, attr);
			}
			
			@Override
			public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				// Same rule for replace, which typing over a selection goes through.
				if(text.equals("\n")) {
					return;
				}
				super.replace(fb, offset, length, text, attrs);
			}
		});
		
		updateUndoState();

		JScrollPane scrollPane = new JScrollPane(textArea);
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	protected EditorActions createActions() {
		return new EditorActions(this);
	}

	@Override
	public boolean hasSelection2() {
		return textArea.getSelectionStart() != textArea.getSelectionEnd();
	}

	@Override
	public int getSelectionEnd() {
		return textArea.getSelectionEnd();
	}

	@Override
	public int getCaretPosition() {
		return textArea.getCaretPosition();
	}

	@Override
	public String getSelectedText() {
		return textArea.getSelectedText();
	}

	@Override
	public void setSelectedText(String text) {
		textArea.replaceSelection(text);
	}

	@Override
	public void setCaretPosition(int position) {
		textArea.setCaretPosition(position);
	}

	/**
	 * Returns null, so callers of this model must cope with having no shortcut schema manager.
	 */
	@Override
	public ShortcutSchemaManager getShortcutSchemaManager2() {
		return null;
	}

	@Override
	public void undo() {
		textArea.getUndoManager().undo();
	}

	@Override
	public void redo() {
		textArea.getUndoManager().redo();
	}

	/**
	 * With no selection the whole text is selected first, so the copy covers everything and that
	 * selection remains afterwards.
	 */
	@Override
	public void clipboardCopy() {
		if (!hasSelection2()) {
			textArea.selectAll();
		}
		textArea.getActionMap().get(DefaultEditorKit.copyAction).actionPerformed(
				new ActionEvent(textArea, 0, null));
	}

	@Override
	public void clipboardCut() {
		// Same whole-text rule as copy, so cutting with no selection empties the area.
		if (!hasSelection2()) {
			textArea.selectAll();
		}
		textArea.getActionMap().get(DefaultEditorKit.cutAction).actionPerformed(
				new ActionEvent(textArea, 0, null));
	}

	@Override
	public void clipboardPaste() {
		textArea.getActionMap().get(DefaultEditorKit.pasteAction).actionPerformed(
				new ActionEvent(textArea, 0, null));
	}

	@Override
	public String getText() {
		return textArea.getText();
	}

	@Override
	public void setText(String text) {
		textArea.setText(text);
	}

	@Override
	public void showHelp() {
		AppContext.getInstance().showHelp(settingKey);
	}

	@Override
	public void editAdded() {
		updateUndoState();
	}
	
	@Override
	public EditorSettingsSource getEditorContext() {		
		return config;
	}

	@Override
	public EditorActions getMenus() {
		return actions;
	}

	@Override
	public void onShow() {
	}

	/**
	 * Both actions mirror the manager's canUndo and canRedo.
	 */
	@Override
	public void updateUndoState() {
		if (textArea != null) {
			TextUndoManager manager = textArea.getUndoManager();
			actions.getUndoAction().setEnabled(manager.canUndo());
			actions.getRedoAction().setEnabled(manager.canRedo());
		}
	}

	@Override
	public void focusEditor() {
		textArea.requestFocus();
	}

	/**
	 * Returns the text area itself, not this panel or its scroll pane.
	 */
	@Override
	public JComponent asComponent() {
		return textArea;
	}

	@Override
	public void resetUndoState() {
		// Sets the states outright, enabling undo and disabling redo without asking the undo
		// manager.
		actions.getUndoAction().setEnabled(true);
		actions.getRedoAction().setEnabled(false);
	}
}

package com.welneria.framework.gui.text;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A text area whose edits are recorded by the given undo manager, also after a new document is
 * set.
 */
public class UndoableTextArea extends JTextArea {
	private final TextUndoManager undoManager;

	public UndoableTextArea(TextUndoManager undoManager) {
		this.undoManager = undoManager;
		getDocument().addUndoableEditListener(undoManager);
	}

	public TextUndoManager getUndoManager() {
		return undoManager;
	}

	@Override
	public void setDocument(Document doc) {
		Document old = getDocument();
		// setDocument is called by the JTextArea constructor, before undoManager is assigned.
		if (old != null && undoManager != null)
			old.removeUndoableEditListener(undoManager);
		super.setDocument(doc);
		if (doc != null && undoManager != null)
			doc.addUndoableEditListener(undoManager);
	}
}

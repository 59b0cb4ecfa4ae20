/*
 * Reruns the editor's code inspection whenever text is inserted or removed.
 */
package com.welneria.editor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class EditorDocumentListener implements DocumentListener {
	final JavadocEditor editor;
	EditorDocumentListener(JavadocEditor editor) {
		super();
		this.editor = editor;
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
		((JavadocEditor) editor).inspectCode();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		((JavadocEditor) editor).inspectCode();
	}

	/**
	 * Attribute changes leave the text as it is, so they trigger no inspection.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}

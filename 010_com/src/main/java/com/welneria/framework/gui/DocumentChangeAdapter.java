/*
 * Funnels all three DocumentListener callbacks into one onDocumentChanged() call and discards the
 * event, so subclasses cannot tell inserts, removals and attribute changes apart.
 */
package com.welneria.framework.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class DocumentChangeAdapter implements DocumentListener {

	protected abstract void onDocumentChanged();

	@Override
	public void insertUpdate(DocumentEvent e) {
		onDocumentChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		onDocumentChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		onDocumentChanged();
	}

}

/*
 * Dismisses the editor's completion popup whenever a mouse button is pressed over the painter it
 * is attached to.
 */
package com.welneria.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EditorPressListener extends MouseAdapter {
	final JavadocEditor editor;

	EditorPressListener(JavadocEditor editor) {
		super();
		this.editor = editor;
	}
	@Override
	public void mousePressed(MouseEvent e) {
		((JavadocEditor) editor).completionPopup.dismiss();
	}
}

package com.welneria.editor;

import com.welneria.codeeditor.analysis.ProblemId;
import com.jidesoft.editor.CodeEditorPainter;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Shows the message of the problem under the mouse as the painter's tooltip, and clears the
 * tooltip where there is none.
 */
class MouseTooltipListener extends MouseMotionAdapter {
	final JavadocEditor editor;
	final CodeEditorPainter painter;

	MouseTooltipListener(JavadocEditor editor, CodeEditorPainter painter) {
		super();
		this.editor = editor;
		this.painter = painter;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// The mouse position is turned into a document offset to find the problem shown there.
		int offset = editor.xyToOffset(e.getX(), e.getY());
		ProblemId problem = editor.codeInspector.findResultAt(offset);
		painter.setToolTipText(problem != null ? problem.getMessage() : null);
	}
}

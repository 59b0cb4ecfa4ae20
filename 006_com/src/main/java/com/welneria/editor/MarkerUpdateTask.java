/*
 * Runs on the event queue after an inspection and turns each stored result into a marker, filtered
 * by the problem level from the editor's settings at run time.
 */
package com.welneria.editor;

import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.editor.settings.ProblemLevel;
import com.jidesoft.marker.MarkerModel;

import java.util.Iterator;

class MarkerUpdateTask implements Runnable {
	final CodeInspector2 inspector;
	final JavadocEditor editor;
	final MarkerModel model;
	MarkerUpdateTask(CodeInspector2 inspector, JavadocEditor editor, MarkerModel model) {
		super();
		this.inspector = inspector;
		this.editor = editor;
		this.model = model;
	}
	@Override
	public void run() {
		ProblemLevel level = editor.getDocumentSettings().getLevel();
		for (Iterator iter = inspector.results.iterator(); iter.hasNext();) {
			ProblemId token = (ProblemId) iter.next();
			int level2;
			// 0 marks an error, 1 a warning
			if (token.isError() && level != ProblemLevel.NONE) {
				level2 = 0;
			} else if (token.isWarning() && level == ProblemLevel.ALL) {
				level2 = 1;
			} else {
				continue;
			}
			model.addMarker(token.getStart(), token.getEnd(), level2, token
					.getMessage());
		}
	}
}

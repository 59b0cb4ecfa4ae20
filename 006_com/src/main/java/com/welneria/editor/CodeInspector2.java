/*
 * Checks the editor text for problems and publishes them as markers. Inspection holds the marker
 * model in adjusting mode, skips work when the text equals the last checked text, asks the
 * editor's JavadocProvider for matches, clears the old markers and queues a MarkerUpdateTask to
 * add the new ones on the event thread. A ModelAdjustTask queued afterwards ends adjusting mode.
 * findResultAt maps a text offset to the result covering it, and reset forces the next inspection
 * to run.
 */
package com.welneria.editor;

import com.welneria.codeeditor.analysis.ProblemId;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.CodeInspector;
import com.jidesoft.marker.MarkerModel;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

public class CodeInspector2 implements CodeInspector {
	/**
	 * Holds the current results from a check.
	 */
	List results;

	/**
	 * Caches last text from a check so we can avoid checking if the file has
	 * not changed.
	 */
	private String lastText;

	/**
	 * Inspect the code.
	 */
	public void inspect(CodeEditor codeEditor,
			DocumentEvent documentEvent, MarkerModel markerModel) {
		try {
			markerModel.setAdjusting(true);
			runInspection(codeEditor, markerModel);
		} finally {
			// Posted in finally so adjusting mode ends even if inspection throws; it is queued
			// after any marker task on the same event queue, so it runs after the markers are
			// added.
			SwingUtilities.invokeLater(new ModelAdjustTask(this, markerModel));
		}
	}

	private void runInspection(CodeEditor codeEditor, MarkerModel markerModel) {
		JavadocEditor editor = (JavadocEditor) codeEditor;
		String currentText = editor.getText();
		// An unchanged text returns before the markers are cleared, so existing markers and
		// results stay as they are.
		if (lastText != null) {
			if (currentText.equals(lastText))
				return;
		}
		lastText = currentText;
		JavadocProvider helper = editor.getJavadocProvider();
		results = helper.getMatches(currentText);
		markerModel.clearMarkers();
		if (results == null)
			return;

		EventQueue.invokeLater(new MarkerUpdateTask(this, editor, markerModel));
	}

	public ProblemId findResultAt(int location) {
		if (results != null) {
			for (Iterator iter = results.iterator(); iter.hasNext();) {
				ProblemId token = (ProblemId) iter.next();

				// Both bounds are inclusive: a result spanning 10 to 14 matches offsets 10 and 14,
				// and on overlapping results the first in list order wins.
				if (token.getStart() <= location && token.getEnd() >= location) {
					return token;
				}
			}
		}
		return null;
	}

	/**
	 * Resets any state held across invocations.
	 */
	public void reset() {
		lastText = null;
	}
}

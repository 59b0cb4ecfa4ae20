package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.analysis.ProblemId;
import com.jidesoft.marker.MarkerModel;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

/**
 * Runs the analyzer's problem check over the editor text on the analyzer's executor and shows the
 * problems found as error (type 0) and warning (type 1) markers. Each result is tagged with the
 * editor's modification count it was computed for, so a result for an older text is dropped.
 */
class Inspector {
	private static final int ERROR_MARKER = 0;
	private static final int WARNING_MARKER = 1;

	private final BaseCodeEditor<?, ?> editor;
	private List<ProblemId> problems = Collections.emptyList();
	private long inspectedVersion = -1;
	private long requestedVersion = -1;

	Inspector(BaseCodeEditor<?, ?> editor) {
		this.editor = editor;
	}

	/** Forgets all problems and their markers, for example when a new text is set. */
	void clear() {
		problems = Collections.emptyList();
		inspectedVersion = -1;
		requestedVersion = -1;
		editor.getMarkerModel().clearMarkers();
	}

	/** Checks the current text; the result arrives later on the event dispatch thread. */
	void inspect() {
		String text = editor.getText();
		long version = editor.getModificationCount();
		requestedVersion = version;
		editor.startInspecting();
		editor.getAnalyzer().getExecutor().submit(() -> {
			List<ProblemId> found;
			try {
				found = editor.getAnalyzer().getOutlineItems(text);
			} catch (RuntimeException e) {
				e.printStackTrace();
				found = null;
			}
			List<ProblemId> result = found;
			SwingUtilities.invokeLater(() -> {
				if (result != null && version == editor.getModificationCount()) {
					problems = result;
					inspectedVersion = version;
					showMarkers();
				}
				editor.finishInspecting();
			});
		});
	}

	/** Inspects again if the text changed since the last inspection or request. */
	void refresh(long version) {
		if (version != inspectedVersion && version != requestedVersion)
			inspect();
	}

	/**
	 * Called after each change of the text: problems that no longer lie inside the text are
	 * dropped and the markers are placed anew.
	 */
	void refresh() {
		int length = editor.getDocumentLength();
		if (problems.stream().anyMatch(p -> p.getEnd() > length))
			problems = problems.stream().filter(p -> p.getEnd() <= length).collect(Collectors.toList());
		showMarkers();
	}

	/** When the caret moves after an edit that was not inspected yet, inspects now. */
	void onCaretMoved(long version) {
		refresh(version);
	}

	List<ProblemId> getProblems() {
		return problems;
	}

	/** The problems whose range contains the offset (end inclusive, so the caret right after a problem counts). */
	List<ProblemId> getProblemsAt(int offset) {
		return problems.stream().filter(p -> p.getStart() <= offset && offset <= p.getEnd())
				.collect(Collectors.toList());
	}

	private void showMarkers() {
		MarkerModel markers = editor.getMarkerModel();
		markers.clearMarkers();
		for (ProblemId p : problems) {
			if (p.isError() || p.isWarning())
				markers.addMarker(p.getStart(), p.getEnd(), p.isError() ? ERROR_MARKER : WARNING_MARKER,
						p.getMessage());
		}
	}
}

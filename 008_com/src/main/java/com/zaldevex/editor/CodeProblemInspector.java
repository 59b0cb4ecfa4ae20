/*
 * Turns the problem list from an editor's code assist service into error and warning markers on
 * the editor's marker model, and answers which problem covers a given text offset. The editor
 * calls inspect, which queries the service again only when the text differs from the last
 * inspected text. reset clears that memory, so the next inspect always queries again. The problem
 * list is kept as shared state, so getProblemAt reflects the latest query even before its markers
 * are posted on the event queue.
 */
package com.zaldevex.editor;

import com.A.B.C.completion.MemberInfo;
import com.app.editor.code.model.MarkerMode;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.CodeInspector;
import com.jidesoft.editor.marker.MarkerModel;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

public class CodeProblemInspector implements CodeInspector {

    private List<MemberInfo> problems;
    private String lastText;

    /**
     * Adjusting is switched off through invokeLater, so it clears only after the marker-adding
     * runnable that updateMarkers queued earlier has run, and it still clears if updateMarkers
     * throws.
     */
    public void inspect(CodeEditor editor, DocumentEvent documentEvent, final MarkerModel markerModel) {
        try {
            markerModel.setAdjusting(true);
            updateMarkers((CodeEditor2)editor, markerModel);
        }
        finally {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    markerModel.setAdjusting(false);
                }
            });
        }
    }

    private void updateMarkers(final CodeEditor2 editor, final MarkerModel markerModel) {
        final String text = editor.getText();
        // Unchanged text keeps the existing markers and problem list without calling the service.
        if (lastText != null && text.equals(lastText)) return;

        lastText = text;
        this.problems = editor.getCodeService().getProblems(text);
        // Markers are cleared before the null check, so a null problem list leaves the editor with
        // no markers.
        markerModel.clearMarkers();
        if (problems == null) return;
        // The marker mode and the problems field are both read when this runnable runs, not when
        // it is queued.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                MarkerMode mode = editor.getDelegateView().getMarkerMode();
                for (MemberInfo mi : problems) {
                    int type;
                    // Errors get marker type 0 unless the mode is NONE, and warnings get type 1
                    // only in mode ALL; anything else is skipped.
                    if (mi.isError() && mode != MarkerMode.NONE) {
                        type = 0;
                    }
                    else if (mi.isWarning() && mode == MarkerMode.ALL) {
                        type = 1;
                    }
                    else {
                        continue;
                    }
                    markerModel.addMarker(mi.getStartOffset(), mi.getEndOffset(), type, mi.getMessage());

                }
            }
        });
    }

    /**
     * Both ends are inclusive, so a problem spanning 10 to 15 matches offsets 10 through 15.
     * Returns the first match, or null if nothing matches or no query has run.
     */
    public MemberInfo getProblemAt(int offset) {
        if (problems != null) {
            for (MemberInfo mi : problems) {
                if (mi.getStartOffset() <= offset && mi.getEndOffset() >= offset)
                    return mi;
            }
        }
        return null;
    }

    public void reset() {
        lastText = null;
    }
}

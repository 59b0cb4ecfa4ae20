/*
 * Turns CodeAssistant inspection results into editor markers. inspect marks the model as adjusting
 * and asks the assistant for problems only when the text has changed. It then posts a marker
 * rebuild to the event dispatch thread. The latest results stay in markers so markerAt can answer
 * hover lookups.
 */
package com.welneria.javaeditor;

import com.welneria.a.b.completion.CodeAssistItem;
import com.welneria.editor.javaeditor.environment.JavaMode;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.CodeInspector;
import com.jidesoft.marker.MarkerModel;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

public class CodeInspectorImpl implements CodeInspector {
    /**
     * Written during inspection and read later by the queued rebuild and by markerAt.
     */
    private List<CodeAssistItem> markers;
    private String lastText;
    
    public void inspect(final CodeEditor editor, final DocumentEvent e, final MarkerModel model) {
        try {
            model.setAdjusting(true);
            refreshMarkers(editor, model);
        } finally {
            // This is posted after the rebuild that refreshMarkers queues, so adjusting ends only
            // once the new markers are in place.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.setAdjusting(false);
                }
            });
        }
    }

    private void refreshMarkers(final CodeEditor editor, final MarkerModel model) {
        final JavaCodeEditor jce = (JavaCodeEditor)editor;
        final String text = jce.getText();
        // Unchanged text skips both the assistant call and the rebuild; reset clears lastText to
        // force a new inspection.
        if (lastText != null && text.equals(lastText)) return;
        lastText  = text;
        markers = jce.getAssistant().findInspections(text);
        // the marker model is updated later on the event dispatch thread
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                model.clearMarkers();
                model.removeMarker(model.addMarker(0, 0, 3, ""));
                if (markers == null) return;
                JavaMode mode = jce.getEnvironment().getInspectionMode();
                for (CodeAssistItem item : markers) {
                    int markerType;
                    // Errors are marked with type 0 unless the mode is NONE, and warnings with
                    // type 1 only in mode ALL. In any other mode only errors appear.
                    if (item.isError() && mode != JavaMode.NONE) {
                        markerType = 0;
                    } else if (item.isWarning() && mode == JavaMode.ALL) {
                        markerType = 1;
                    } else {
                        continue;
                    }
                    model.addMarker(item.getStartOffset(), item.getEndOffset(), markerType, item.getMessage());
                }
            }
        });
    }

    public CodeAssistItem markerAt(int pos) {
        if (markers != null) {
            for (CodeAssistItem item : markers) {
                // Both ends are inclusive and the first match in list order wins; for example, an
                // item spanning 10 to 15 matches positions 10 through 15.
                if (item.getStartOffset() <= pos && item.getEndOffset() >= pos) return item;
            }
        }
        return null;
    }

    public void reset() {
        lastText = null;
    }
}

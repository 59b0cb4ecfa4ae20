// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.marker), written only with the members this project calls.
package com.jidesoft.editor.marker;

import com.jidesoft.editor.CodeEditor;
import java.awt.BorderLayout;

/** Marker column of a {@link CodeEditor}: placed right of its text, markers at the height of their line. */
public class MarkerArea extends com.jidesoft.marker.MarkerArea {
    private final CodeEditor editor;

    public MarkerArea(CodeEditor editor) {
        super(editor, editor.getMarkerModel());
        this.editor = editor;
        editor.setMarkerArea(this);
    }

    @Override
    protected int getTotalLength() {
        return Math.max(1, editor.getLineCount());
    }

    @Override
    protected int positionOf(int offset) {
        return editor.getLineNumber(offset);
    }
}

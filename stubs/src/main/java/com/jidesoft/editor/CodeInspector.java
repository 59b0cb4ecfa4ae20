// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import com.jidesoft.marker.MarkerModel;
import javax.swing.event.DocumentEvent;

/** Checks the text of a code editor after a change and puts what it finds into the marker model. */
public interface CodeInspector {
    void inspect(CodeEditor editor, DocumentEvent e, MarkerModel model);
}

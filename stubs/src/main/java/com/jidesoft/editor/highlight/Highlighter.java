// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.highlight), written only with the members this project calls.
package com.jidesoft.editor.highlight;

/** Highlighted ranges of a code editor. */
public interface Highlighter {
    void removeAllHighlights();
}

// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.marker), written only with the members this project calls.
package com.jidesoft.editor.marker;

/** Marker model of a {@link com.jidesoft.editor.CodeEditor}. */
public class MarkerModel extends com.jidesoft.marker.MarkerModel {
    public MarkerModel() {
    }
}

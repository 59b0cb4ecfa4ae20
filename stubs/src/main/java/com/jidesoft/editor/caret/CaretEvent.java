// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.caret), written only with the members this project calls.
package com.jidesoft.editor.caret;

import java.util.EventObject;

/** Tells that the caret of a code editor moved ({@link #CARET_MOVED}) or the selection changed. */
public class CaretEvent extends EventObject {
    public static final int CARET_MOVED = 1;
    public static final int SELECTION_CHANGED = 2;
    private final int type;

    public CaretEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

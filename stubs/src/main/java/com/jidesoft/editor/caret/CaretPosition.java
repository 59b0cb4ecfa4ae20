// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.caret), written only with the members this project calls.
package com.jidesoft.editor.caret;

/** A place in the text as line and column (both from 0). */
public class CaretPosition {
    public int line;
    public int column;

    public CaretPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CaretPosition && ((CaretPosition) o).line == line && ((CaretPosition) o).column == column;
    }

    @Override
    public int hashCode() {
        return line * 31 + column;
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}

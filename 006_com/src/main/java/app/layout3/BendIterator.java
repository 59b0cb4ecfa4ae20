package app.layout3;

import app.linked.Cursor2;

/**
 * Cursor over bends; bend() is the typed current element.
 */
public interface BendIterator extends Cursor2 {
    public Bend bend();
}

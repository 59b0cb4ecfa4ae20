/*
 * Moves a position forward, back or to either end, and reads the value there.
 */
package app.linked;

public interface Cursor2 {
    public boolean hasCurrent();
    public void advance();
    public void retreat();
    public void reset();
    public void moveToLast();
    public Object current();

    int size();
}

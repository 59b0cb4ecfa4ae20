/*
 * Cursor2 over a ChainList that follows cell links directly from head, with no modification check.
 * advance and retreat walk off the ends to null, after which hasCurrent is false and current()
 * must not be called.
 */
package app.linked;

public class ListCursor implements Cursor2 {
    /**
     * Package-visible so ChainList.removeAtCursor can unlink the cell under the cursor.
     */
    ListCell current;
    private final ChainList list;

    protected ListCursor(ChainList rc) {
        list = rc;
        reset();
    }

    public boolean hasCurrent() {
        return current != null;
    }

    public void advance() {
        current = current.next;
    }

    public void retreat() {
        current = current.prev;
    }

    public void reset() {
        current = list.head;
    }

    public void moveToLast() {
        current = list.tail;
    }

    public int size() {
        return list.count;
    }

    public Object current() {
        return current.value;
    }

}
